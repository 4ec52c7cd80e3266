/*
 * Receives the outcome of ProjectOpenHelper.openWithCallback for one map path and hands it to
 * OpenResultRunnable on the UI thread.
 */
package cn.dradavo.mapzone.project;

import android.app.Activity;
import android.content.Context;

import com.calvira.dradavo.task2.AsyncTaskBase;

final class OpenResultCallback extends AsyncTaskBase<String> {
    final Context context;
    final String path;

    OpenResultCallback(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    @Override
    protected void onResult(boolean success, String message) throws Exception {
        // The context must be an Activity; any other Context fails this cast.
        Activity activity = (Activity) this.context;
        activity.runOnUiThread(new OpenResultRunnable(this, success, message));
    }
}
