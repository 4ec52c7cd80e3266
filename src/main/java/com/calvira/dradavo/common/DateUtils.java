package com.calvira.dradavo.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats of the current time and dates used in logs, records and file names.
 */
public class DateUtils {

    public static String format(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static String getCurrentTime() {
        return format("yyyy-MM-dd HH:mm:ss.SSS");
    }

    public static String currentTime() {
        return getCurrentTime();
    }

    public static String getNowString() {
        return format("yyyy-MM-dd HH:mm:ss");
    }

    public static String getCurrentDateTime() {
        return getNowString();
    }

    /**
     * Null when the text is not of the form yyyy-MM-dd HH:mm:ss.
     */
    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }
}
