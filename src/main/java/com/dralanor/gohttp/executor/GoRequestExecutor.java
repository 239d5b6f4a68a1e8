package com.dralanor.gohttp.executor;

import com.dralanor.gohttp.GoRequest;
import com.dralanor.gohttp.exception.GoRequestException;
import com.dralanor.gohttp.exception.GoRequestServerException;

/**
 * Sends a validated request and returns its successful response. A status outside 200..299 must
 * be thrown as GoRequestServerException, never returned.
 */
public interface GoRequestExecutor {
  ExecutorResponse execute(GoRequest request) throws GoRequestException, InterruptedException, GoRequestServerException;
}
