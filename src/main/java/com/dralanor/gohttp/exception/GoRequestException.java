package com.dralanor.gohttp.exception;

/**
 * The request could not be made or its response could not be read: invalid request, I/O error or
 * a body that the transformer could not parse.
 */
public class GoRequestException extends Exception {
  private static final long serialVersionUID = 1L;

  public GoRequestException(String message) {
    super(message);
  }

  public GoRequestException(String message, Throwable cause) {
    super(message, cause);
  }
}
