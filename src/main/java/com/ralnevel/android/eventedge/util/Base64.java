/*
 * Wraps android.util.Base64. encodeBytes gives one unbroken line, and decode reports malformed
 * input as an IOException that carries the original message.
 */
package com.ralnevel.android.eventedge.util;

import java.io.IOException;

/**
 * Standard-alphabet Base64 without line breaks.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String s) throws IOException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}
