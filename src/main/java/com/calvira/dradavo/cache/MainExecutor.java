package com.calvira.dradavo.cache;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainExecutor implements Executor {
    /**
     * Bound to the looper of the thread that first calls getDispatcher, so every command runs on
     * that thread.
     */
    private final Handler handler = new Handler(Looper.myLooper());

    private static MainExecutor instance;
    private final e.a.h_2 dispatcher;

	private MainExecutor() {
    	dispatcher = e.a.n.a_2.a(this);
    }

    public static synchronized e.a.h_2 getDispatcher() {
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
