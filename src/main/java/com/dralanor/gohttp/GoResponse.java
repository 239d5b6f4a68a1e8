package com.dralanor.gohttp;

import java.util.List;
import java.util.Map;

/**
 * Result of GoRequest.execute. The transformer sets the body; the request then overwrites the
 * status code and header fields with those of the executor response.
 */
public class GoResponse<T> {
  private T body;
  private int statusCode;
  private Map<String, List<String>> headerFields;

  public void setBody(T body) {
    this.body = body;
  }

  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  public void setHeaderFields(Map<String, List<String>> headerFields) {
    this.headerFields = headerFields;
  }

  public T getBody() {
    return body;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public Map<String, List<String>> getHeaderFields() {
    return headerFields;
  }
}
