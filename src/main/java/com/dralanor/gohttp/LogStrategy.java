package com.dralanor.gohttp;

import java.util.List;
import java.util.Map;

/**
 * Called by GoRequest.execute: once before the executor runs, and once after it returned a
 * successful response (not for a cancelled request, nor when the executor throws).
 */
public interface LogStrategy {
  void logBeforeSendingRequest(GoRequest request);

  void logSuccessResponseReceived(GoRequest request, int statusCode, String responseMessage,
      Map<String, List<String>> headerFields);
}
