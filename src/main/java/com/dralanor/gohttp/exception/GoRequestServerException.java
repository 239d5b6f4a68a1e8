package com.dralanor.gohttp.exception;

/**
 * The server answered with a status outside 200..299. Carries that status and the response body
 * decoded as text.
 */
public class GoRequestServerException extends Exception {
  private static final long serialVersionUID = 1L;

  private final int statusCode;
  private final String responseBody;

  public GoRequestServerException(int statusCode, String responseBody) {
    super("Server returned status " + statusCode);
    this.statusCode = statusCode;
    this.responseBody = responseBody;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getResponseBody() {
    return responseBody;
  }
}
