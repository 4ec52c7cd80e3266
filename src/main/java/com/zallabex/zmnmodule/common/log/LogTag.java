package com.zallabex.zmnmodule.common.log;

/**
 * Log tag of the patrol main page.
 */
public class LogTag {
    public static final String TAG = "XHMainActivity";
}
