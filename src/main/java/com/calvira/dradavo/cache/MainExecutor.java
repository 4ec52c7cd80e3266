/*
 * Executor that posts each task to a Handler and exposes itself as one shared RxJava scheduler.
 * The Handler binds to the looper of the thread that makes the first getDispatcher call, so that
 * first call decides which thread runs every task.
 */
package com.calvira.dradavo.cache;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainExecutor implements Executor {
    private final Handler handler = new Handler(Looper.myLooper());

    private static MainExecutor instance;
    private final io.reactivex.Scheduler dispatcher;

	private MainExecutor() {
    	dispatcher = io.reactivex.schedulers.Schedulers.from(this);
    }

    public static synchronized io.reactivex.Scheduler getDispatcher() {
        if (null == instance) {
            instance = new MainExecutor();
        }
        return instance.dispatcher;
    }

	@Override
	public void execute(Runnable command) {
		handler.post(command);
	}

}
