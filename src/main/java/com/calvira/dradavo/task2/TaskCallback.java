/*
 * Callback base: execute runs the subclass's process and prints any exception instead of
 * rethrowing it; onError does nothing unless overridden.
 */
package com.calvira.dradavo.task2;

public abstract class TaskCallback<T> {

    protected abstract void process(int status, String msg, T data)
            throws Exception;

    public void execute(int status, String msg, T data) {
        try {
            process(status, msg, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onError(Exception e) {
    }
}
