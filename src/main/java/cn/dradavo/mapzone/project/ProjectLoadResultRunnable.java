/*
 * Carries the outcome of a ProjectLoadTask onto the UI thread. On success it continues the open
 * through ProjectOpener.openProjectAsync with the task's path and flags. On failure it shows the
 * returned message in a dialog.
 */
package cn.dradavo.mapzone.project;

import com.calvira.dradavo.view.DialogHelper;

class ProjectLoadResultRunnable implements Runnable {
    private final ProjectLoadTask outer;
    private final boolean success;
    private final String result;

    ProjectLoadResultRunnable(ProjectLoadTask task, boolean success, String result) {
        this.outer = task;
        this.success = success;
        this.result = result;
    }

    @Override
    public void run() {
        if (this.success) {
            outer.opener.openProjectAsync(outer.context, outer.mzmapPath, outer.openNew,
                    outer.showError);
        } else {
            DialogHelper.showMessage(outer.context, this.result);
        }
    }
}
