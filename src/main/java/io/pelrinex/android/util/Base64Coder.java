/*
 * Encodes a string as single-line Base64 of its UTF-8 bytes, returning null for null input.
 */
package io.pelrinex.android.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Wire encoding of the events body: standard Base64 of the UTF-8 bytes, on one line.
 */
public class Base64Coder {

    public static String encodeString(String s) {
        if (null == s) {
            return null;
        }
        return Base64.encodeToString(s.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
