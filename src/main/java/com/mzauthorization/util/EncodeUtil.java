package com.mzauthorization.util;

/**
 * The name the login screen uses for InfoEncoder.
 */
public class EncodeUtil {
    public static String encode(String text) {
        return InfoEncoder.encode(text);
    }
}
