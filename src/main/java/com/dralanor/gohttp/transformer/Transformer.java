package com.dralanor.gohttp.transformer;

import com.dralanor.gohttp.GoResponse;
import com.dralanor.gohttp.exception.GoRequestException;
import com.dralanor.gohttp.executor.ExecutorResponse;

/**
 * Turns the raw executor response into a GoResponse whose body is an instance of clazz. Status
 * code and header fields are set by GoRequest afterwards.
 */
public interface Transformer {
  GoResponse transform(ExecutorResponse response, Class clazz) throws GoRequestException;
}
