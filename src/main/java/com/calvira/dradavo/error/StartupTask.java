/*
 * Runs run_try with the given Context synchronously, on the creating thread, as soon as the object
 * is built. Exceptions are printed, offered to onError and passed to defErrorHandle when it
 * returns false, and the Context is then cleared.
 */
package com.calvira.dradavo.error;

import android.content.Context;

/**
 * 执行传入参数并捕获所有异常的初始化任务
 *
 */
public abstract class StartupTask extends ErrorHandlingBase implements Runnable {
    private Context context;

    /**
     * @param context 上下文句柄
     */
    public StartupTask(Context context) {
        this.context = context;
        // Runs before subclass constructors and field initializers, so run_try cannot depend on
        // subclass state set there.
        run();
    }

    @Override
    public final void run() {
        try {
            run_try(this.context);
        } catch (Exception e) {
            e.printStackTrace();
            if (!onError(e, this.context, null)) {
                defErrorHandle(e, this.context, null);
            }
        }

        this.context = null;
    }

    /**
     * 重写此方法以实现控制捕获异常 (捕获的异常不会调用统一的错误处理逻辑)
     *
     * @param context 初始化数据上下文句柄
     */
    public abstract void run_try(final Context context) throws Exception;
}
