/*
 * A checked exception that keeps the status code for getStatusCode and puts it in the message, so
 * 404 reads "Server returned status 404".
 */
package com.dralanor.gohttp.exception;

/**
 * The server answered with a status outside 200..299.
 */
public class GoRequestServerException extends Exception {
  private static final long serialVersionUID = 1L;

  private final int statusCode;

  public GoRequestServerException(int statusCode) {
    super("Server returned status " + statusCode);
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
