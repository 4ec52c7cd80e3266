/*
 * Holds the path and flags for one project open while ProjectOpenHelper prepares the project
 * folder. Its result callback casts the context to Activity, so the context must be one. It then
 * posts a ProjectLoadResultRunnable to that activity's UI thread, which either finishes the open
 * or reports the failure.
 */
package cn.dradavo.mapzone.project;

import android.app.Activity;
import android.content.Context;

import com.calvira.dradavo.task2.AsyncTaskBase;

class ProjectLoadTask extends AsyncTaskBase<String> {
    final ProjectOpener opener;
    final Context context;
    final String mzmapPath;
    final boolean openNew;
    final boolean showError;

    ProjectLoadTask(ProjectOpener opener, Context ctx, String path, boolean openNew, boolean showError) {
        this.opener = opener;
        this.context = ctx;
        this.mzmapPath = path;
        this.openNew = openNew;
        this.showError = showError;
    }

    @Override
    protected void onResult(boolean success, String msg) throws Exception {
        Activity activity = (Activity) this.context;
        activity.runOnUiThread(new ProjectLoadResultRunnable(this, success, msg));
    }
}
