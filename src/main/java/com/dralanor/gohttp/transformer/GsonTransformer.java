package com.dralanor.gohttp.transformer;

import com.dralanor.gohttp.GoResponse;
import com.dralanor.gohttp.exception.GoRequestException;
import com.dralanor.gohttp.executor.ExecutorResponse;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.Charset;

/**
 * Parses the body as JSON into clazz. The body is decoded with the response charset, or UTF-8 when
 * there is none. An empty body gives a GoResponse whose body is null.
 */
public class GsonTransformer implements Transformer {
  private static final String DEFAULT_CHARSET = "UTF-8";

  private final Gson gson = new Gson();

  @Override
  public GoResponse transform(ExecutorResponse response, Class clazz) throws GoRequestException {
    if (clazz == null) {
      throw new GoRequestException("No class given to transform the response body into");
    }

    String json = decodeBody(response);

    Object body;
    try {
      body = gson.fromJson(json, clazz);
    } catch (JsonParseException jpe) {
      // JsonSyntaxException and JsonIOException both extend JsonParseException.
      throw new GoRequestException("Could not parse the response body into " + clazz.getName(), jpe);
    }

    GoResponse<Object> goResponse = new GoResponse<>();
    goResponse.setBody(body);
    return goResponse;
  }

  private String decodeBody(ExecutorResponse response) throws GoRequestException {
    byte[] bytes = response.getBody();
    if (bytes == null || bytes.length == 0) {
      return "";
    }

    String charsetName = response.getCharset() == null ? DEFAULT_CHARSET : response.getCharset();
    Charset charset;
    try {
      charset = Charset.forName(charsetName);
    } catch (IllegalArgumentException iae) {
      // Covers both an illegal charset name and a charset this runtime does not support.
      throw new GoRequestException("Unsupported response charset: " + charsetName, iae);
    }

    return new String(bytes, charset);
  }
}
