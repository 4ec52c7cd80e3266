package com.zallabex.zmnmodule.sos;

/**
 * Checks the numbers the server's track check answers as text ("1.5", "320").
 */
public class StringUtils2 {

    public static boolean isNumeric(String text) {
        return text != null && text.matches("-?\\d+(\\.\\d+)?");
    }
}
