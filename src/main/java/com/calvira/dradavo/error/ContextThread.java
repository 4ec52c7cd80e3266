/*
 * A Thread whose final run() calls executeWith with the constructor's Context; by default
 * executeWith ignores that argument and calls execute(). Any exception is stored in the thread's
 * single ErrorRecord and passed with the Context to CrashReporter.report.
 */
package com.calvira.dradavo.error;

import android.content.Context;

public abstract class ContextThread extends Thread {
    private Context context;
    private CrashReporter.ErrorRecord errorBuffer;

    /**
     * @param context 上下文句柄
     */
    public ContextThread(Context context) {
        this.context = context;
        errorBuffer = new CrashReporter.ErrorRecord();
    }

    public void executeWith(Context context) throws Exception {
        execute();
    }

    public abstract void execute() throws Exception;

    @Deprecated
    @Override
    public final void run() {
        try {
            executeWith(context);
        } catch (Exception ex) {
            errorBuffer.setException(ex);
            CrashReporter.report(errorBuffer, context);
        }
    }
}
