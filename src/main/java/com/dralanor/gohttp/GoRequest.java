/*
 * Holds the settings of one HTTP call and runs it. The Builder or the setters fill in URL,
 * parameters, headers, body, compression and the strategy objects. execute validates the request,
 * lets the auth strategy add its data, logs it, passes it to the executor, and sends the raw
 * response through the transformer with the target class. getEncodedUrl and getEncodedBody turn
 * the parameter maps into a query string and a form body. cancel only sets a flag that execute
 * checks after the network call and after transformation.
 */
package com.dralanor.gohttp;

import com.dralanor.gohttp.exception.GoRequestException;
import com.dralanor.gohttp.exception.GoRequestServerException;
import com.dralanor.gohttp.executor.ExecutorResponse;
import com.dralanor.gohttp.executor.GoRequestExecutor;
import com.dralanor.gohttp.executor.OkHttpGoRequestExecutor;
import com.dralanor.gohttp.internal.GoRequestValidator;
import com.dralanor.gohttp.log.DummyLogStrategy;
import com.dralanor.gohttp.transformer.Transformer;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class GoRequest {
  /**
   * NONE carries a null header value; GZIP and DEFLATE carry their lowercase tokens.
   */
  public enum Compression {
    NONE(null), GZIP("gzip"), DEFLATE("deflate");
    private String headerValue;

    Compression(String headerValue) {
      this.headerValue = headerValue;
    }

    public String getHeaderValue() {
      return headerValue;
    }
  }

  public enum Method {
    GET, POST, DELETE, PUT, HEAD
  }

  /**
   * Charset used to URL-encode parameter names and values and to turn form parameters into body
   * bytes.
   */
  private static final String DEFAULT_PARAMS_ENCODING = "UTF-8";

  private String url;
  /**
   * Target type passed to the transformer in execute.
   */
  private Class clazz;

  private Map<String, String> queryParams;
  private Map<String, String> bodyParams;
  private Map<String, String> headers;

  private Method method;
  private byte[] body;
  private InputStream bodyInputStream;
  private String bodyContentType;
  private Compression bodyCompression = Compression.NONE;

  private String defaultResponseCharset;

  private LogStrategy logStrategy;
  private AuthStrategy authStrategy;

  private Transformer transformer;
  private GoRequestExecutor goRequestExecutor;

  private long timeout;

  /**
   * Set by cancel. execute reads it only after the executor returns and after the transform, so a
   * cancel during the network call still waits for that call to finish.
   */
  private boolean isCancelled = false;

  private GoRequest() {}

  /**
   * The auth strategy runs after validation and before the first log call, so the request that is
   * logged and sent already carries its changes. The transformer's raw GoResponse is returned as
   * whatever T the caller expects; T is not checked against clazz. The method returns null if the
   * request was cancelled.
   */
  public <T> GoResponse<T> execute() throws GoRequestException, InterruptedException, GoRequestServerException {
    GoRequestValidator.validate(this);

    if (authStrategy != null) {
      authStrategy.addAuthData(this);
    }

    logStrategy.logBeforeSendingRequest(this);
    ExecutorResponse executorResponse = goRequestExecutor.execute(this);

    // If cancelled during the network call, the response is dropped without logging or
    // transforming it.
    if (isCancelled()) {
      return null;
    }

    logStrategy.logSuccessResponseReceived(this, executorResponse.getStatusCode(), executorResponse.getResponseMessage(),
        executorResponse.getHeaderFields());

    GoResponse goResponse = transformer.transform(executorResponse, clazz);

    if (isCancelled()) {
      return null;
    }

    // Header fields and status code always come from the executor response and overwrite whatever
    // the transformer set.
    goResponse.setHeaderFields(executorResponse.getHeaderFields());
    goResponse.setStatusCode(executorResponse.getStatusCode());

    return goResponse;
  }

  /**
   * Does not stop a running executor call; it only makes execute return null at its next check.
   */
  public void cancel() {
    isCancelled = true;
  }

  public boolean isCancelled() {
    return isCancelled;
  }

  public String getEncodedUrl() {
    StringBuilder encodedUrl = new StringBuilder(getUrl());
    if (getQueryParams() != null && !getQueryParams().isEmpty()) {
      encodedUrl.append("?");
      encodedUrl.append(encodeParams(getQueryParams()));
    }

    return encodedUrl.toString();
  }

  /**
   * A raw body takes precedence over body parameters. With neither, the result is an empty array,
   * never null. bodyInputStream is not read here.
   */
  public byte[] getEncodedBody() throws UnsupportedEncodingException {
    byte[] encodedBody = new byte[0];
    if (getBody() != null) {
      encodedBody = getBody();
    } else if (getBodyParams() != null && !getBodyParams().isEmpty()) {
      encodedBody = encodeParams(getBodyParams()).getBytes(DEFAULT_PARAMS_ENCODING);
    }

    return encodedBody;
  }

  /**
   * Builds name=value pairs joined by '&', with each side URL-encoded as UTF-8. Pair order follows
   * the map's iteration order, which is unspecified for the HashMap created by the add methods. A
   * null map gives "".
   */
  private String encodeParams(Map<String, String> params) {
    if (params != null) {
      StringBuilder encodedParams = new StringBuilder();
      try {
        for (Map.Entry<String, String> entry : params.entrySet()) {
          encodedParams.append(URLEncoder.encode(entry.getKey(), DEFAULT_PARAMS_ENCODING));
          encodedParams.append('=');
          encodedParams.append(URLEncoder.encode(entry.getValue(), DEFAULT_PARAMS_ENCODING));
          encodedParams.append('&');
        }
        // The loop appends '&' after every pair, so the last one is dropped: "a=1&b=2&" becomes
        // "a=1&b=2". An empty map gives "", which is left as is.
        String returning = encodedParams.toString();
        return (returning.length() > 0
            && returning.charAt(returning.length() - 1) == '&')
            ? returning.substring(0, returning.length() - 1)
            : returning;
      } catch (UnsupportedEncodingException uee) {
        // Every JVM must support UTF-8, so this path is not reached in practice. Wrapping the
        // exception as unchecked keeps getEncodedUrl free of a throws clause.
        throw new RuntimeException("Encoding not supported: " + DEFAULT_PARAMS_ENCODING, uee);
      }
    }

    return "";
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setClass(Class clazz) {
    this.clazz = clazz;
  }

  public void setQueryParams(Map<String, String> queryParams) {
    this.queryParams = queryParams;
  }

  public void setBodyParams(Map<String, String> bodyParams) {
    this.bodyParams = bodyParams;
  }

  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }

  public void setMethod(Method method) {
    this.method = method;
  }

  public void setBody(byte[] body) {
    this.body = body;
  }

  public void setBody(String body) {
    // Uses the platform default charset, not the UTF-8 used for parameters.
    this.body = body.getBytes();
  }

  public void setBodyInputStream(InputStream bodyInputStream) {
    this.bodyInputStream = bodyInputStream;
  }

  public void setBodyContentType(String bodyContentType) {
    this.bodyContentType = bodyContentType;
  }

  public void setBodyCompression(Compression bodyCompression) {
    this.bodyCompression = bodyCompression;
  }

  public void setDefaultResponseCharset(String defaultResponseCharset) {
    this.defaultResponseCharset = defaultResponseCharset;
  }

  public void setLogStrategy(LogStrategy logStrategy) {
    this.logStrategy = logStrategy;
  }

  public void setAuthStrategy(AuthStrategy authStrategy) {
    this.authStrategy = authStrategy;
  }

  public void setTransformer(Transformer transformer) {
    this.transformer = transformer;
  }

  public void setRequestExecutor(GoRequestExecutor goRequestExecutor) {
    this.goRequestExecutor = goRequestExecutor;
  }

  public void setTimeout(long timeout) {
    this.timeout = timeout;
  }

  public String getUrl() {
    return url;
  }

  public Class getClazz() {
    return clazz;
  }

  public Map<String, String> getQueryParams() {
    return queryParams;
  }

  public Map<String, String> getBodyParams() {
    return bodyParams;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public Method getMethod() {
    return method;
  }

  public byte[] getBody() {
    return body;
  }

  public InputStream getBodyInputStream() {
    return bodyInputStream;
  }

  public String getBodyContentType() {
    return bodyContentType;
  }

  public Compression getBodyCompression() {
    return bodyCompression;
  }

  public String getDefaultResponseCharset() {
    return defaultResponseCharset;
  }

  public LogStrategy getLogStrategy() {
    return logStrategy;
  }

  public AuthStrategy getAuthStrategy() {
    return authStrategy;
  }

  public Transformer getTransformer() {
    return transformer;
  }

  public GoRequestExecutor getGoRequestExecutor() {
    return goRequestExecutor;
  }

  public long getTimeout() {
    return timeout;
  }

  /**
   * Creates the map on first use, and a repeated name replaces the earlier value. If a map was
   * passed to setQueryParams, the entry goes into that same map object; the same holds for
   * addBodyParam and addHeader.
   */
  public void addQueryParam(String name, String value) {
    if (queryParams == null) {
      queryParams = new HashMap<>();
    }
    queryParams.put(name, value);
  }

  public void addBodyParam(String name, String value) {
    if (bodyParams == null) {
      bodyParams = new HashMap<>();
    }

    bodyParams.put(name, value);
  }

  public void addHeader(String name, String value) {
    if (headers == null) {
      headers = new HashMap<>();
    }

    headers.put(name, value);
  }

  @Override
  public String toString() {
    // The body is shown as text in the platform default charset. bodyCompression is not part of
    // the output.
    return "GoRequest{" +
        "encodedUrl='" + getEncodedUrl() + '\'' +
        ", url='" + url + '\'' +
        ", clazz=" + clazz +
        ", queryParams=" + queryParams +
        ", bodyParams=" + bodyParams +
        ", headers=" + headers +
        ", method=" + method +
        ", body=" + (body == null ? "" : new String(body)) +
        ", bodyInputStream=" + bodyInputStream +
        ", bodyContentType='" + bodyContentType + '\'' +
        ", defaultResponseCharset='" + defaultResponseCharset + '\'' +
        ", logStrategy=" + logStrategy +
        ", authStrategy=" + authStrategy +
        ", transformer=" + transformer +
        ", goRequestExecutor=" + goRequestExecutor +
        ", timeout=" + timeout +
        '}';
  }

  /**
   * Collects settings and produces a GoRequest in create. Maps and the body array are handed over
   * by reference, so changing the Builder's maps after create also changes every request already
   * created from it.
   */
  public static class Builder {
    private String url;
    private Class clazz;

    private Map<String, String> queryParams;
    private Map<String, String> bodyParams;
    private Map<String, String> headers;

    /**
     * Defaults to GET and no compression; timeout stays 0 unless set.
     */
    private Method method = Method.GET;
    private byte[] body;
    private InputStream bodyInputStream;
    private String bodyContentType;
    private Compression bodyCompression = Compression.NONE;

    private String defaultResponseCharset;

    private LogStrategy logStrategy;
    private AuthStrategy authStrategy;

    private Transformer transformer;
    private GoRequestExecutor requestExecutor;

    private long timeout;

    public GoRequest create() {
      GoRequest goRequest = new GoRequest();

      goRequest.setUrl(url);
      goRequest.setClass(clazz);

      goRequest.setQueryParams(queryParams);
      goRequest.setBodyParams(bodyParams);
      goRequest.setHeaders(headers);

      goRequest.setMethod(method);
      goRequest.setBody(body);
      goRequest.setBodyInputStream(bodyInputStream);
      goRequest.setBodyContentType(bodyContentType);
      goRequest.setBodyCompression(bodyCompression);

      goRequest.setDefaultResponseCharset(defaultResponseCharset);

      // Only the log strategy and the executor get defaults here. authStrategy may stay null,
      // which execute skips, and transformer is passed on exactly as given.
      goRequest.setLogStrategy(logStrategy == null ? new DummyLogStrategy() : logStrategy);
      goRequest.setAuthStrategy(authStrategy);

      goRequest.setTransformer(transformer);
      goRequest.setRequestExecutor(requestExecutor == null ? new OkHttpGoRequestExecutor() : requestExecutor);

      goRequest.setTimeout(timeout);

      return goRequest;
    }

    public Builder setUrl(String url) {
      this.url = url;
      return this;
    }

    public Builder setClass(Class clazz) {
      this.clazz = clazz;
      return this;
    }

    public Builder setQueryParams(Map<String, String> queryParams) {
      this.queryParams = queryParams;
      return this;
    }

    public Builder setBodyParams(Map<String, String> bodyParams) {
      this.bodyParams = bodyParams;
      return this;
    }

    public Builder setHeaders(Map<String, String> headers) {
      this.headers = headers;
      return this;
    }

    public Builder setMethod(Method method) {
      this.method = method;
      return this;
    }

    public Builder setBody(byte[] body) {
      this.body = body;
      return this;
    }

    public Builder setBody(String body) {
      // Same platform-default-charset conversion as GoRequest.setBody(String).
      this.body = body.getBytes();
      return this;
    }

    public Builder setBodyInputStream(InputStream bodyInputStream) {
      this.bodyInputStream = bodyInputStream;
      return this;
    }

    public Builder setBodyContentType(String bodyContentType) {
      this.bodyContentType = bodyContentType;
      return this;
    }

    public Builder setBodyCompression(Compression bodyCompression) {
      this.bodyCompression = bodyCompression;
      return this;
    }

    public Builder setDefaultResponseCharset(String defaultResponseCharset) {
      this.defaultResponseCharset = defaultResponseCharset;
      return this;
    }

    public Builder setLogStrategy(LogStrategy logStrategy) {
      this.logStrategy = logStrategy;
      return this;
    }

    public Builder setAuthStrategy(AuthStrategy authStrategy) {
      this.authStrategy = authStrategy;
      return this;
    }

    public Builder setTransformer(Transformer transformer) {
      this.transformer = transformer;
      return this;
    }

    /**
     * The map is created once in the Builder and then shared by each request created afterwards.
     */
    public Builder addQueryParam(String name, String value) {
      if (queryParams == null) {
        queryParams = new HashMap<>();
      }
      queryParams.put(name, value);
      return this;
    }

    public Builder addBodyParam(String name, String value) {
      if (bodyParams == null) {
        bodyParams = new HashMap<>();
      }
      bodyParams.put(name, value);
      return this;
    }

    public Builder addHeader(String name, String value) {
      if (headers == null) {
        headers = new HashMap<>();
      }
      headers.put(name, value);
      return this;
    }

    public Builder setRequestExecutor(GoRequestExecutor requestExecutor) {
      this.requestExecutor = requestExecutor;
      return this;
    }

    public Builder setTimeout(long timeout) {
      this.timeout = timeout;
      return this;
    }
  }
}
