/*
 * Checks the Base64 codec against the JDK encoder over every prefix of a short byte array, then
 * covers missing padding, whitespace and malformed input.
 */
package com.dralanor.gohttp;

import org.junit.Test;

import static org.junit.Assert.*;

public class Base64Test {
    @Test
    public void roundTripPaddingAndInvalidInput() {
        byte[] bytes = {(byte) 0xFB, (byte) 0xFF, 0, 'M', 'a', 'n', -1};
        // Prefix lengths 0 to 7 cover every remainder of length mod 3, so all three padding cases
        // are checked both ways.
        for (int n = 0; n <= bytes.length; n++) {
            byte[] m = java.util.Arrays.copyOf(bytes, n);
            String encoded = Base64.encode(m);
            assertEquals(java.util.Base64.getEncoder().encodeToString(m), encoded);
            assertArrayEquals(m, Base64.decode(encoded));
        }
        assertEquals("TQ==", Base64.encode("M".getBytes()));
        assertEquals("TWE=", Base64.encode("Ma".getBytes()));
        // Decoding accepts input without its padding, and skips line breaks and spaces.
        assertEquals("Ma", new String(Base64.decode("TWE")));
        assertEquals("Man", new String(Base64.decode("TW\nFu \r\n")));
        // A five-character input, padding in the middle of the text, or a character outside the
        // alphabet each make decode return null instead of throwing.
        assertNull(Base64.decode("TWFuT"));
        assertNull(Base64.decode("TQ==TQ=="));
        assertNull(Base64.decode("T*Fu"));
    }
}
