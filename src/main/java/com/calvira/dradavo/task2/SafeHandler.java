package com.calvira.dradavo.task2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calvira.dradavo.error.ErrorHandlingBase;

/**
 * Main thread handler whose exceptions are reported through the context it was made with or bound
 * to (which may be null) instead of crashing the app.
 */
public abstract class SafeHandler extends Handler {
    private Context context;
    private final ErrorHandlingBase errorHandler = new ErrorHandlingBase() {
    };

    public SafeHandler(Context context) {
        super(Looper.getMainLooper());
        this.context = context;
    }

    /** The context errors are reported through from now on, for a handler made without one. */
    public void bindContext(Context context) {
        this.context = context;
    }

    /** What the handler is doing, told with an error it reports. */
    public void setActionInfo(String actionInfo) {
        errorHandler.setActionInfo(actionInfo);
    }

    @Deprecated
    @Override
    public final void handleMessage(Message msg) {
        try {
            handleMessage_try(msg);
        } catch (Exception e) {
            e.printStackTrace();
            errorHandler.defErrorHandle(e, context, null);
        }
    }

    public abstract void handleMessage_try(Message msg) throws Exception;
}
