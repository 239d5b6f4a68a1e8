package com.dralanor.gohttp.executor;

import java.util.List;
import java.util.Map;

/**
 * Raw answer of a GoRequestExecutor. The body bytes are kept as received; charset is the name of
 * the charset to decode them with, or null when neither the response nor the request named one.
 */
public class ExecutorResponse {
  private final int statusCode;
  private final String responseMessage;
  private final Map<String, List<String>> headerFields;
  private final byte[] body;
  private final String charset;

  public ExecutorResponse(int statusCode, String responseMessage, Map<String, List<String>> headerFields,
      byte[] body, String charset) {
    this.statusCode = statusCode;
    this.responseMessage = responseMessage;
    this.headerFields = headerFields;
    this.body = body;
    this.charset = charset;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getResponseMessage() {
    return responseMessage;
  }

  public Map<String, List<String>> getHeaderFields() {
    return headerFields;
  }

  public byte[] getBody() {
    return body;
  }

  public String getCharset() {
    return charset;
  }
}
