/*
 * Checks run in this order: null request, empty URL, scheme, method, transformer, executor, then
 * body rules. The first check that fails ends validation with a GoRequestException. Nothing is
 * changed on the request.
 */
package com.dralanor.gohttp.internal;

import com.dralanor.gohttp.GoRequest;
import com.dralanor.gohttp.exception.GoRequestException;

/**
 * Checks a request before GoRequest.execute lets auth, logging or the executor see it. Only the
 * first problem found is reported.
 */
public final class GoRequestValidator {
  private static final String HTTP = "http://";
  private static final String HTTPS = "https://";

  private GoRequestValidator() {}

  public static void validate(GoRequest request) throws GoRequestException {
    if (request == null) {
      throw new GoRequestException("Request must not be null");
    }

    String url = request.getUrl();
    if (url == null || url.isEmpty()) {
      throw new GoRequestException("Url must not be null or empty");
    }

    // The scheme is compared case-insensitively, as URL schemes are.
    if (!url.regionMatches(true, 0, HTTP, 0, HTTP.length())
        && !url.regionMatches(true, 0, HTTPS, 0, HTTPS.length())) {
      throw new GoRequestException("Url must start with http:// or https://: " + url);
    }

    GoRequest.Method method = request.getMethod();
    if (method == null) {
      throw new GoRequestException("Method must not be null");
    }

    if (request.getTransformer() == null) {
      throw new GoRequestException("Transformer must not be null");
    }

    if (request.getGoRequestExecutor() == null) {
      throw new GoRequestException("Request executor must not be null");
    }

    boolean hasRawBody = request.getBody() != null;
    // An empty params map counts as no params, so a GET with an empty map passes.
    boolean hasBodyParams = request.getBodyParams() != null && !request.getBodyParams().isEmpty();
    boolean hasBodyStream = request.getBodyInputStream() != null;

    if ((method == GoRequest.Method.GET || method == GoRequest.Method.HEAD)
        && (hasRawBody || hasBodyParams || hasBodyStream)) {
      throw new GoRequestException(method + " request must not have a body, body params or body stream");
    }

    // Body params alongside a raw body or a stream are not refused here.
    if (hasRawBody && hasBodyStream) {
      throw new GoRequestException("Request must not have both a body and a body stream");
    }
  }
}
