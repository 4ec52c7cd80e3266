/*
 * Accepts only a fourteen-character string that parses strictly as a date and time; null gives
 * false.
 */
package com.zallabex.zmnmodule.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Checks the track times kept as yyyyMMddHHmmss.
 */
public class TimeValidator {

    public static boolean isValid(String time) {
        if (time == null || time.length() != 14) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // Strict parsing rejects out-of-range fields, so month 13 fails instead of rolling into
        // the next year.
        format.setLenient(false);
        try {
            format.parse(time);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
