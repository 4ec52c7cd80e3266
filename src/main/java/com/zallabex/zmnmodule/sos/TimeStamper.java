/*
 * Lazily created singleton that returns the current local time as yyyy-MM-dd HH:mm:ss followed by
 * PhoneUtil.label. TeammatePopup uses it as a prefix on run-log lines.
 */
package com.zallabex.zmnmodule.sos;

import com.zallabex.zmnmodule.util.PhoneUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 生成时间戳
 */
public class TimeStamper {

    private TimeStamper() {
    }

    private static TimeStamper instance = null;

    public static TimeStamper getInstance() {
        if (instance == null) {
            instance = new TimeStamper();
        }
        return instance;
    }

    public String formatTimestamp() {
        // A new SimpleDateFormat is built on each call, so no formatter instance is shared between
        // threads. It uses the device's default time zone and locale.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        return timestamp + PhoneUtil.label;
    }

}
