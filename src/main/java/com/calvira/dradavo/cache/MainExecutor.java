package com.calvira.dradavo.cache;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public class MainExecutor implements Executor {
    /**
     * Bound to the looper of the thread that first calls getDispatcher, so every command runs on
     * that thread.
     */
    private final Handler handler = new Handler(Looper.myLooper());

    private static MainExecutor instance;
    private final Scheduler dispatcher;

	private MainExecutor() {
    	dispatcher = Schedulers.from(this);
    }

    public static synchronized Scheduler getDispatcher() {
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
