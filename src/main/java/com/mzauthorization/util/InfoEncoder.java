package com.mzauthorization.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes text for a mail body or a file name: UTF-8 bytes in URL-safe Base64, one line.
 */
public class InfoEncoder {
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
