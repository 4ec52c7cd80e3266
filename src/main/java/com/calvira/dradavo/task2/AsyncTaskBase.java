package com.calvira.dradavo.task2;

/**
 * Callback of a background job: the job calls notifyResult once with its outcome, and onResult
 * gets it; an exception there is printed, not thrown back into the job.
 */
public abstract class AsyncTaskBase<T> {

    protected abstract void onResult(boolean success, T data) throws Exception;

    public void notifyResult(boolean success, T data) {
        try {
            onResult(success, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
