package com.dralanor.gohttp;

/**
 * Called after validation and before the request is logged and executed, so it may add headers,
 * query params or body params to the request.
 */
public interface AuthStrategy {
  void addAuthData(GoRequest request);
}
