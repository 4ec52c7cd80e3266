package com.calvira.dradavo.common;

import android.util.Log;

/**
 * Debug lines of the data transactions: to Logcat, and to the run log while it runs.
 */
public class DebugLogger {

    public static void LogForDebug(String message) {
        Log.d("MZDebug", message);
        RunLogger.enqueueMessage(message + "\n");
    }
}
