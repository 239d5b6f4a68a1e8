package com.dralanor.gohttp.log;

import com.dralanor.gohttp.GoRequest;
import com.dralanor.gohttp.LogStrategy;

import java.util.List;
import java.util.Map;

/**
 * Logs nothing. GoRequest.Builder uses it when no log strategy is set.
 */
public class DummyLogStrategy implements LogStrategy {
  @Override
  public void logBeforeSendingRequest(GoRequest request) {
  }

  @Override
  public void logSuccessResponseReceived(GoRequest request, int statusCode, String responseMessage,
      Map<String, List<String>> headerFields) {
  }
}
