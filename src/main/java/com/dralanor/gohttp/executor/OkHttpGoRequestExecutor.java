/*
 * Turns a GoRequest into one synchronous OkHttp call and wraps the answer as an ExecutorResponse.
 * For methods other than GET and HEAD, it builds the body from the stream or the encoded body,
 * compresses it if asked and picks a content type. It then copies the headers and applies the
 * timeout to a fresh client. After the call it throws on a status outside 2xx and resolves the
 * charset. An IOException at any step becomes a GoRequestException naming the method and URL.
 */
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
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import okio.Buffer;

/**
 * Executes a GoRequest with OkHttp 2. The whole response body is read into memory.
 */
public class OkHttpGoRequestExecutor implements GoRequestExecutor {
  private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

  @Override
  public ExecutorResponse execute(GoRequest request) throws GoRequestException, InterruptedException, GoRequestServerException {
    try {
      RequestBody requestBody = null;
      GoRequest.Method method = request.getMethod();
      if (method != GoRequest.Method.GET && method != GoRequest.Method.HEAD) {
        // A body stream takes precedence over the encoded body; the validator already refuses a
        // request that has both a body and a stream.
        byte[] body = request.getBodyInputStream() != null
            ? new Buffer().readFrom(request.getBodyInputStream()).readByteArray()
            : request.getEncodedBody();
        if (request.getBodyCompression() != GoRequest.Compression.NONE) {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          // GZIP gets gzip framing; any other compression that is not NONE gets a plain zlib
          // deflate stream.
          DeflaterOutputStream compressor = request.getBodyCompression() == GoRequest.Compression.GZIP
              ? new GZIPOutputStream(out) : new DeflaterOutputStream(out);
          compressor.write(body);
          // Closing before toByteArray writes the final compressed block and trailer; reading the
          // buffer first would give a truncated body.
          compressor.close();
          body = out.toByteArray();
        }
        // The form type is used only when there is no explicit type, no raw body and no stream, so
        // the encoded body came from body params; an explicit type always wins.
        String contentType = request.getBodyContentType() == null && request.getBody() == null
            && request.getBodyInputStream() == null ? FORM_CONTENT_TYPE : request.getBodyContentType();
        requestBody = RequestBody.create(contentType == null ? null : MediaType.parse(contentType), body);
      }

      Request.Builder builder = new Request.Builder().url(request.getEncodedUrl()).method(method.name(), requestBody);
      if (request.getHeaders() != null) {
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
          builder.header(header.getKey(), header.getValue());
        }
      }
      // Set after the caller's headers, so it replaces any Content-Encoding given there.
      if (requestBody != null && request.getBodyCompression() != GoRequest.Compression.NONE) {
        builder.header("Content-Encoding", request.getBodyCompression().getHeaderValue());
      }

      OkHttpClient client = new OkHttpClient();
      // A timeout of zero or less leaves OkHttp's defaults; otherwise one value in milliseconds is
      // used for connect, read and write.
      if (request.getTimeout() > 0) {
        client.setConnectTimeout(request.getTimeout(), TimeUnit.MILLISECONDS);
        client.setReadTimeout(request.getTimeout(), TimeUnit.MILLISECONDS);
        client.setWriteTimeout(request.getTimeout(), TimeUnit.MILLISECONDS);
      }

      Response response = client.newCall(builder.build()).execute();
      ResponseBody responseBody = response.body();
      MediaType type = responseBody.contentType();
      byte[] body = responseBody.source().readByteArray();
      // The body is read and closed before the status check, so the connection is released on the
      // error path too; the error body is then discarded.
      responseBody.close();
      if (!response.isSuccessful()) {
        throw new GoRequestServerException(response.code());
      }

      // The charset comes from the Content-Type parameter; without one, the request's default is
      // used, which may be null.
      Charset charset = type == null ? null : type.charset();
      return new ExecutorResponse(response.code(), response.message(), response.headers().toMultimap(), body,
          charset == null ? request.getDefaultResponseCharset() : charset.name());
    } catch (IOException ioe) {
      throw new GoRequestException("Could not execute " + request.getMethod() + " " + request.getUrl(), ioe);
    }
  }
}
