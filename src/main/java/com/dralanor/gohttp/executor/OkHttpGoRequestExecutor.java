package com.dralanor.gohttp.executor;

import com.dralanor.gohttp.GoRequest;
import com.dralanor.gohttp.exception.GoRequestException;
import com.dralanor.gohttp.exception.GoRequestServerException;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Executes a GoRequest with OkHttp 2. The whole response body is read into memory.
 */
public class OkHttpGoRequestExecutor implements GoRequestExecutor {
  private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";
  private static final String CONTENT_ENCODING = "Content-Encoding";
  private static final String DEFAULT_CHARSET = "UTF-8";
  private static final int BUFFER_SIZE = 8192;

  private final OkHttpClient client = new OkHttpClient();

  @Override
  public ExecutorResponse execute(GoRequest request) throws GoRequestException, InterruptedException, GoRequestServerException {
    if (Thread.interrupted()) {
      throw new InterruptedException("Interrupted before sending " + request.getMethod() + " " + request.getUrl());
    }

    Request okRequest = buildRequest(request);

    Response response;
    byte[] body;
    try {
      response = clientFor(request).newCall(okRequest).execute();
      body = readBody(response.body());
    } catch (IOException ioe) {
      // OkHttp reports an interrupt during I/O as an InterruptedIOException, as it does a timeout,
      // so the thread's flag tells the two apart.
      if (Thread.interrupted()) {
        InterruptedException ie = new InterruptedException("Interrupted while executing " + request.getMethod()
            + " " + request.getUrl());
        ie.initCause(ioe);
        throw ie;
      }
      throw new GoRequestException("Could not execute " + request.getMethod() + " " + request.getUrl() + ": "
          + ioe.getMessage(), ioe);
    }

    String charset = responseCharset(response.body(), request.getDefaultResponseCharset());

    int code = response.code();
    if (code < 200 || code >= 300) {
      throw new GoRequestServerException(code, decode(body, charset));
    }

    return new ExecutorResponse(code, response.message(), response.headers().toMultimap(), body, charset);
  }

  /**
   * Same client unless the request has a timeout, in which case a copy carries it so that the
   * shared client keeps its defaults.
   */
  private OkHttpClient clientFor(GoRequest request) {
    long timeout = request.getTimeout();
    if (timeout <= 0) {
      return client;
    }

    // OkHttp refuses timeouts above Integer.MAX_VALUE milliseconds.
    long millis = Math.min(timeout, Integer.MAX_VALUE);
    OkHttpClient timedClient = client.clone();
    timedClient.setConnectTimeout(millis, TimeUnit.MILLISECONDS);
    timedClient.setReadTimeout(millis, TimeUnit.MILLISECONDS);
    timedClient.setWriteTimeout(millis, TimeUnit.MILLISECONDS);
    return timedClient;
  }

  private Request buildRequest(GoRequest request) throws GoRequestException {
    String method = request.getMethod().name();
    GoRequest.Compression compression = request.getBodyCompression();
    boolean compressed = false;

    RequestBody requestBody = null;
    if (sendsBody(request)) {
      byte[] bodyBytes = bodyBytes(request);
      if (compression == GoRequest.Compression.GZIP || compression == GoRequest.Compression.DEFLATE) {
        bodyBytes = compress(bodyBytes, compression);
        compressed = true;
      }
      requestBody = RequestBody.create(bodyMediaType(request), bodyBytes);
    }

    Request.Builder builder = new Request.Builder();
    try {
      builder.url(request.getEncodedUrl());
      builder.method(method, requestBody);

      Map<String, String> headers = request.getHeaders();
      if (headers != null) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
          if (header.getKey() == null || header.getValue() == null) {
            throw new GoRequestException("Header name and value must not be null: " + header.getKey() + "="
                + header.getValue());
          }
          builder.header(header.getKey(), header.getValue());
        }
      }

      // Set after the request's own headers, so it wins over a Content-Encoding given there.
      if (compressed) {
        builder.header(CONTENT_ENCODING, compression.getHeaderValue());
      }
    } catch (IllegalArgumentException iae) {
      // A URL OkHttp cannot parse or a header with illegal characters.
      throw new GoRequestException("Invalid request: " + iae.getMessage(), iae);
    }

    return builder.build();
  }

  /**
   * POST and PUT always send a body, an empty one when none is given. DELETE sends one only when a
   * raw body, a body stream or body params are given. GET and HEAD never do.
   */
  private static boolean sendsBody(GoRequest request) {
    switch (request.getMethod()) {
      case POST:
      case PUT:
        return true;
      case DELETE:
        return request.getBody() != null || request.getBodyInputStream() != null || usesBodyParams(request);
      default:
        return false;
    }
  }

  private static boolean usesBodyParams(GoRequest request) {
    return request.getBody() == null && request.getBodyInputStream() == null
        && request.getBodyParams() != null && !request.getBodyParams().isEmpty();
  }

  /**
   * The stream, when given, is read to its end and closed. Otherwise the raw body or the encoded
   * body params are used.
   */
  private static byte[] bodyBytes(GoRequest request) throws GoRequestException {
    InputStream bodyInputStream = request.getBodyInputStream();
    try {
      if (bodyInputStream != null) {
        try {
          return readFully(bodyInputStream);
        } finally {
          bodyInputStream.close();
        }
      }
      return request.getEncodedBody();
    } catch (IOException ioe) {
      throw new GoRequestException("Could not read the request body: " + ioe.getMessage(), ioe);
    }
  }

  /**
   * Null when there is no content type to send: OkHttp then sends no Content-Type header of its
   * own, and one given in the request's headers is kept.
   */
  private static MediaType bodyMediaType(GoRequest request) throws GoRequestException {
    String contentType = request.getBodyContentType();
    if (contentType == null) {
      if (!usesBodyParams(request)) {
        return null;
      }
      contentType = FORM_CONTENT_TYPE;
    }

    MediaType mediaType = MediaType.parse(contentType);
    if (mediaType == null) {
      throw new GoRequestException("Invalid body content type: " + contentType);
    }
    return mediaType;
  }

  private static byte[] compress(byte[] bytes, GoRequest.Compression compression) throws GoRequestException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      // A plain DeflaterOutputStream writes the zlib format, which is what HTTP calls "deflate".
      DeflaterOutputStream compressor = compression == GoRequest.Compression.GZIP
          ? new GZIPOutputStream(out)
          : new DeflaterOutputStream(out);
      try {
        compressor.write(bytes);
      } finally {
        compressor.close();
      }
    } catch (IOException ioe) {
      throw new GoRequestException("Could not compress the request body: " + ioe.getMessage(), ioe);
    }
    return out.toByteArray();
  }

  /**
   * Reads the stream to its end rather than using ResponseBody.bytes(), which fails when a HEAD
   * response announces a Content-Length but carries no body.
   */
  private static byte[] readBody(ResponseBody responseBody) throws IOException {
    if (responseBody == null) {
      return new byte[0];
    }

    InputStream in = responseBody.byteStream();
    try {
      return readFully(in);
    } finally {
      in.close();
    }
  }

  private static byte[] readFully(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[BUFFER_SIZE];
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
    return out.toByteArray();
  }

  /**
   * The charset of the response's Content-Type, else the request's default response charset (which
   * may be null). A charset the runtime does not know is skipped.
   */
  private static String responseCharset(ResponseBody responseBody, String defaultCharset) {
    MediaType contentType = responseBody == null ? null : responseBody.contentType();
    if (contentType != null) {
      try {
        Charset charset = contentType.charset();
        if (charset != null) {
          return charset.name();
        }
      } catch (IllegalArgumentException iae) {
        // Illegal or unsupported charset name: fall back to the default.
      }
    }
    return defaultCharset;
  }

  /**
   * Text of an error body. Falls back to UTF-8 when the charset is missing or unknown, so that the
   * server's status is never hidden behind a charset problem.
   */
  private static String decode(byte[] bytes, String charsetName) {
    Charset charset = Charset.forName(DEFAULT_CHARSET);
    if (charsetName != null) {
      try {
        charset = Charset.forName(charsetName);
      } catch (IllegalArgumentException iae) {
        // Keep UTF-8.
      }
    }
    return new String(bytes, charset);
  }
}
