/*
 * Acts on the open outcome that OpenResultCallback posts to the UI thread.
 */
package cn.dradavo.mapzone.project;

import com.calvira.dradavo.view.DialogHelper;

class OpenResultRunnable implements Runnable {

    final OpenResultCallback outer;
    final boolean success;
    final String message;

    OpenResultRunnable(OpenResultCallback outer, boolean success, String message) {
        this.outer = outer;
        this.success = success;
        this.message = message;
    }

    @Override
    public void run() {
        // Success starts the staged open from step 0 on the callback's path; failure only shows
        // the message in a dialog.
        if (this.success) {
            ProjectOpener2.openProjectAsync(this.outer.context, this.outer.path, 0);
        } else {
            DialogHelper.showMessage(this.outer.context, this.message);
        }

    }
}
