/*
 * Hooks LoadingTask calls: compute in the background, onResult with its value, onDismissed on
 * dialog close.
 */
package com.calvira.dradavo.task;

import android.content.Context;

public interface TaskCallback {
    Object compute() throws Exception;

    boolean onResult(Context context, Object result) throws Exception;

    void onDismissed(Context context) throws Exception;
}
