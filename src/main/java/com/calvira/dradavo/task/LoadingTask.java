/*
 * Runs a TaskCallback's compute off the UI thread while an indeterminate progress dialog is shown,
 * then gives the result back on the UI thread. onPreExecute opens the dialog and calls onPrepare.
 * doInBackground stores any exception and lets handleError claim it, or reports it. onPostExecute
 * passes the result to onResult only when nothing was thrown, then dismisses the dialog. Any
 * dismissal, by the user or by dismissDialog, cancels the task if it is not already cancelled and
 * calls onDismissed.
 */
package com.calvira.dradavo.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;

import com.calvira.dradavo.error.CrashReporter;

public class LoadingTask extends AsyncTask<Void, Void, Object> implements DialogInterface.OnDismissListener {
    private ProgressDialog progressDialog;
    private Context context;
    private String message;
    private TaskCallback callback;
    /**
     * Set by doInBackground; a non-null value makes onPostExecute skip the result.
     */
    private Exception exception;
    private boolean cancelable;
    private CrashReporter.ErrorRecord errorReport;
    /**
     * Must be set before execute. When false, no dialog is made and dismissDialog does nothing.
     */
    private boolean showDialog;

    public void reportMessage(String message) {
        this.errorReport.setAction(message);
    }

    public LoadingTask(Context context, int message, TaskCallback callback) {
        // message is a string resource id, resolved here.
        this(context, context.getResources().getString(message), callback);
    }

    public LoadingTask(Context context, int message, boolean cancelable, TaskCallback callback) {
        this(context, context.getResources().getString(message), cancelable, callback);
    }

    public LoadingTask(Context context, String message) {
        // With no callback, compute yields null and handleResult returns false.
        this(context, message, false, (TaskCallback)null);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // This also runs after normal completion, because onPostExecute dismisses the dialog, so
        // onDismissed is called both on user dismissal and after the result. If the user dismisses
        // while the task is running, AsyncTask calls onCancelled instead of onPostExecute.
        if (!this.isCancelled()) {
            this.cancel(true);
        }

        if (this.callback != null) {
            try {
                this.callback.onDismissed(this.context);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    public void setShowDialog(boolean show){
        this.showDialog = show;
    }

    public LoadingTask(Context context, String message, TaskCallback callback) {
        this(context, message, false, callback);
    }

    public LoadingTask(Context context, String message, boolean cancelable, TaskCallback callback) {
        this.message = "";
        this.showDialog = true;
        this.context = context;
        this.message = message;
        this.callback = callback;
        this.cancelable = cancelable;
        this.errorReport = new CrashReporter.ErrorRecord();
    }

    protected Object computeResult() throws Exception {
        return this.callback != null ? this.callback.compute() : null;
    }

    @Override
    @Deprecated
    protected final Object doInBackground(Void... params) {
        Object result = null;

        try {
            this.exception = null;
            // Runs on the background thread, as does handleError below.
            result = this.computeResult();
        } catch (Exception e) {
            e.printStackTrace();
            this.exception = e;

            try {
                // handleError returning true stops the report; errors thrown by handleError itself
                // are only printed.
                if (!this.handleError(e)) {
                    this.errorReport.setException(e);
                    CrashReporter.report(this.errorReport, this.context);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Return true once the error has been dealt with, so it is not reported.
     */
    public boolean handleError(Exception errorReport) throws Exception {
        return false;
    }

    @Override
    @Deprecated
    protected final void onPostExecute(Object result) {
        if (this.exception == null) {
            try {
                super.onPostExecute(result);
                this.handleResult(this.context, result);
            } catch (Exception e) {
                this.errorReport.setException(e);
                CrashReporter.report(this.errorReport, this.context);
            }
        }

        // Runs even after an error, which in turn fires onDismiss.
        this.dismissDialog();
    }

    public void dismissDialog() {
        try {
            if (showDialog){
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                    // Set to null so a second call does nothing.
                    this.progressDialog = null;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected boolean handleResult(Context context, Object result) throws Exception {
        return this.callback != null ? this.callback.onResult(this.context, result) : false;
    }

    protected void onPrepare() throws Exception {
    }

    @Override
    @Deprecated
    protected final void onPreExecute() {
        super.onPreExecute();

        try {
            if (this.context != null && showDialog) {
                // The dialog is cancelable only if the constructor asked for it, and the dismiss
                // listener is attached right after show.
                this.progressDialog = new ProgressDialog(this.context);
                this.progressDialog.setMessage(this.message);
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.setCancelable(this.cancelable);
                this.progressDialog.show();
                this.progressDialog.setOnDismissListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.onPrepare();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setMessage(final String message) {
        // The stored text is what onPreExecute shows if the dialog has not been made yet.
        this.message = message;
        if (this.progressDialog != null) {
            // On the main thread the dialog is updated directly, and from an Activity the change
            // is posted; with any other context only the stored text changes.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                this.progressDialog.setMessage(message);
            } else if (this.context != null && this.context instanceof Activity) {
                // the dialog may only be touched on the UI thread
                ((Activity)this.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingTask.this.progressDialog.setMessage(message);
                    }
                });
            }
        }

    }
}
