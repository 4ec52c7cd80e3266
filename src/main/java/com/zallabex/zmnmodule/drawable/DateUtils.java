/*
 * Formats and parses times with a SimpleDateFormat built from the caller's pattern on each call,
 * and builds a two-element list spanning the past seven days.
 */
package com.zallabex.zmnmodule.drawable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static String formatNow(String strPattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(strPattern);
        return simpleDateFormat.format(new Date());
    }

    public static String formatTime(long time, String strPattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(strPattern);
        return simpleDateFormat.format(time);
    }

    public static long parseTime(String timeStr, String strPattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(strPattern);
        // The current time is the fallback: an unparseable string logs the stack trace and returns
        // now instead of throwing.
        long time = System.currentTimeMillis();
        try {
            time = simpleDateFormat.parse(timeStr).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return time;
    }

    //获取最近一周的起止时间
    public static ArrayList<Date> getLastWeekDates(){
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        Date weekAgo = calendar.getTime();
        ArrayList<Date> list = new ArrayList<>();
        // Index 0 holds the time seven days back and index 1 the current time.
        list.add(0,weekAgo);
        list.add(1,date);
        return list;
    }
}
