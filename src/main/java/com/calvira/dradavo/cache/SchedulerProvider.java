package com.calvira.dradavo.cache;

import io.reactivex.Scheduler;

/**
 * The RxJava scheduler that runs work on the main thread.
 */
public class SchedulerProvider {

    public static Scheduler mainThread() {
        return MainExecutor.getDispatcher();
    }
}
