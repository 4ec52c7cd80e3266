package com.lorvetec.api.foundation;

import android.util.Log;

/**
 * 运行日志 of the spatial library.
 */
public class mzRunLog {

    public static void log(String message) {
        Log.i("mzRunLog", String.valueOf(message));
    }
}
