/*
 * Converts between bytes and standard Base64 text using the 64 symbols in MAP. decode skips
 * whitespace, packs each symbol into 6 bits and emits 3 bytes per 4 symbols, returning null on bad
 * input. encode takes 3 bytes at a time and pads the last group with '='.
 */
package com.dralanor.gohttp;

import java.nio.charset.StandardCharsets;

public final class Base64 {
  private static final byte[] MAP = new byte[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
      'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd',
      'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w',
      'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '/'
  };

  private Base64() {}

  public static byte[] decode(String base64) {
    int mLen = base64.length();
    // Scan back from the end so trailing '=' and whitespace are not counted. Any '=' before that
    // point reaches the loop below and makes decode return null.
    for (; mLen > 0; mLen--) {
      char c = base64.charAt(mLen - 1);

      if (c == '=' || c == '\n' || c == '\r' || c == ' ' || c == '\t') {
        continue;
      }

      break;
    }

    // Upper bound of 6 bits per kept symbol: "TWE=" leaves mLen 3, and 18 / 8 gives 2 bytes.
    // Whitespace inside the text makes this too large, hence the trim at the end.
    byte[] m = new byte[(int) ((mLen * 6L) / 8L)];
    int i = 0;
    int o = 0;
    int input = 0;

    for (int j = 0; j < mLen; j++) {
      int output = base64.charAt(j);

      if (output >= 'A' && output <= 'Z') {
        output -= 'A';

      } else if (output >= 'a' && output <= 'z') {
        output -= 'a' - 26;

      } else if (output >= '0' && output <= '9') {
        output -= '0' - 52;

      } else if (output == '+') {
        output = 62;

      } else if (output == '/') {
        output = 63;

      } else {
        // whitespace
        if (output == '\n' || output == '\r' || output == ' ' || output == '\t') {
          continue;
        }
        // invalid char
        else {
          return null;
        }
      }

      input = (input << 6) | (byte) output;

      i++;

      if (i % 4 == 0) {
        m[o++] = (byte) (input >> 16);
        m[o++] = (byte) (input >> 8);
        m[o++] = (byte) input;
      }
    }

    // A single leftover symbol holds only 6 bits, less than a byte, so the input is rejected. Two
    // leftover symbols give 1 byte and three give 2. For "TWE" the values 19, 22 and 4 yield 0x4D
    // 0x61, which is "Ma".
    int mod = i % 4;

    if (mod == 1) {
      // invalid base64 length
      return null;

    } else if (mod == 2) {
      m[o++] = (byte) ((input << 12) >> 16);
    } else if (mod == 3) {
      m[o++] = (byte) ((input << 6) >> 16);
      m[o++] = (byte) ((input << 6) >> 8);
    }

    if (o == m.length) {
      return m;
    }

    byte[] temp = new byte[o];
    System.arraycopy(m, 0, temp, 0, o);
    return temp;
  }

  public static String encode(byte[] m) {
    // Integer division can leave extra slots: 2 input bytes give 5 slots but only 4 are written.
    // The String is built from index, not from the array length.
    byte[] result = new byte[4 * (m.length + 2) / 3];
    int index = 0;
    int i;

    int x = m.length % 3;
    int len = m.length - x;

    for (i = 0; i < len; i += 3) {
      result[index++] = MAP[(m[i] & 0xFF) >> 2];
      result[index++] = MAP[((m[i] & 0x03) << 4) | ((m[i + 1] & 0xFF) >> 4)];
      result[index++] = MAP[((m[i + 1] & 0x0F) << 2) | ((m[i + 2] & 0xFF) >> 6)];
      result[index++] = MAP[m[i + 2] & 0x3F];
    }

    // x is the number of leftover bytes. Their missing bits are zero-filled, and each missing byte
    // becomes one '='.
    switch (x) {
      case 0:
        break;
      case 1:
        result[index++] = MAP[(m[i] & 0xFF) >> 2];
        result[index++] = MAP[(m[i] & 0x03) << 4];
        result[index++] = (byte) '=';
        result[index++] = (byte) '=';
        break;
      case 2:
        result[index++] = MAP[(m[i] & 0xFF) >> 2];
        result[index++] = MAP[((m[i] & 0x03) << 4) | ((m[i + 1] & 0xFF) >> 4)];
        result[index++] = MAP[(m[i + 1] & 0x0F) << 2];
        result[index++] = (byte) '=';
        break;
    }
    return new String(result, 0, index, StandardCharsets.US_ASCII);
  }
}
