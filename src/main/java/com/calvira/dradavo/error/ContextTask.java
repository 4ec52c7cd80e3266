/*
 * Runs work through execute(), which by default calls run_try with the stored Context. The final
 * run() catches any exception from it, prints it and offers it to onError, calling defErrorHandle
 * only when onError returns false.
 */
package com.calvira.dradavo.error;

import android.content.Context;

/**
 * 执行传入参数的异步任务
 *
 */
public abstract class ContextTask extends ErrorHandlingBase implements Runnable {
    private Context context;

    /**
     * @param context 上下文句柄
     */
    public ContextTask(Context context) {
        this.context = context;
    }

    /**
     * 设置上下文句柄
     *
     * @param context 上下文句柄
     */
    public void setContext(Context context) {
        this.context = context;
    }

    @Deprecated
    @Override
    public final void run() {
        try {
            execute();
        } catch (Exception e) {
            e.printStackTrace();
            // A true result from onError means the error was handled, so the shared handler is
            // skipped.
            if (!onError(e, context, null)) {
                defErrorHandle(e, context, null);
            }
        }
    }

    /**
     * 异步执行 (未捕获的异常会调用统一的错误处理逻辑)
     */
    public void execute() throws Exception {
        run_try(context);
    }

    /**
     * 重写此方法以实现控制捕获异常 (捕获的异常不会调用统一的错误处理逻辑)
     *
     * @param context 初始化数据上下文句柄
     */
    public void run_try(final Context context) throws Exception {

    }

}
