/*
 * Shows a single shared modal dialog for a data download, fed with a percentage and text chunks
 * through onProgress. start stores the activity and callback, builds the dialog and registers a
 * local broadcast receiver. reset tears all of that down and clears the singleton. Pressing cancel
 * hides the dialog and moves progress to an ongoing notification. After that, updateProgress
 * either updates that notification or, at 0 or 100, sends a broadcast to
 * NotificationBroadcastReceiver. When finish is pressed, a progress of 100 is reported as success
 * and 0 as failure.
 */
package app.transfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tornelor.R;
import com.tornelor.utils.NotificationBroadcastReceiver;
import com.tornelor.utils.NotificationHelper;

public class DownloadDialog {

    private static DownloadDialog instance;

    /**
     * Reports only whether a dialog object exists, so it stays true after the cancel button hides
     * the dialog and turns false only after reset.
     */
    public boolean isShowing(){
        if(dialog==null){
            return false;
        }
        return true;
    }

    public Activity getActivity() {
        return activity;
    }

    private DownloadDialog(){}

    /**
     * Creates the object lazily. Because reset sets instance back to null, the next call after a
     * reset returns a fresh object, while references taken earlier still point to the old one.
     */
    public static DownloadDialog getInstance(){
        if(null == instance){
            synchronized (DownloadDialog.class){
                if(null == instance){
                    instance = new DownloadDialog();
                    return instance;
                }
            }
        }
        return instance;
    }
    private ProgressBar progressBar;
    private Button finishButton;
    private TextView messageView;
    private Button cancelButton;
    private AlertDialog dialog;
    private Activity activity;
    private TransferCallback callback;
    /**
     * 0 and 100 are the terminal values. Since 0 is also the starting value, an update that
     * reports 0 swaps in the finish button just as a failure does.
     */
    private int progress;
    /**
     * Accumulates text: each onProgress call appends its content rather than replacing it, so the
     * dialog shows the whole log.
     */
    private String message ="";
    /**
     * Filled in by onProgress from the text after the first "%%". It is sent back inside the
     * success callback.
     */
    private String projectPath="";
    private NotificationHelper notification;
    private NotificationBroadcastReceiver receiver;
    private IntentFilter intentFilter;
    private ScrollView scrollView;

    /**
     * Needs a non-null dialog, so it must run after showDialog. While the dialog is visible it
     * updates the views; once cancel has hidden it, progress goes to the notification instead.
     */
    public void updateProgress() {
        if(dialog.isShowing()){
            // Updates may come from a worker thread, so the view changes are marshalled onto the
            // UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageView.setText(message);
                    // Posting the scroll lets the TextView lay out the new text first. Scrolling
                    // at once would stop at the old bottom. The Handler is created on the UI
                    // thread here, so it posts to the main looper.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                    progressBar.setProgress(progress);
                    // At a terminal value the transfer can no longer be cancelled, so cancel is
                    // hidden and finish is shown for the user to confirm.
                    if (progress == 100||progress == 0) {
                        cancelButton.setVisibility(View.GONE);
                        finishButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }else {
            // Background mode: at 100 or 0 an explicit broadcast is sent with the action
            // registered in start. Any other value moves the notification bar against a maximum of
            // 100, so 40 shows as 40 of 100.
            if(progress == 100){
                Intent intent = new Intent(activity,NotificationBroadcastReceiver.class);
                intent.setAction("aaaaa");
                intent.putExtra("try","");
                activity.sendBroadcast(intent);
            }else if(progress == 0){
                Intent intent = new Intent(activity,NotificationBroadcastReceiver.class);
                intent.setAction("aaaaa");
                intent.putExtra("try","");
                activity.sendBroadcast(intent);
            }else{
                notification.updateProgress(100,progress);
            }
        }



    }

    /**
     * Any background notification is cancelled first, because the progress is shown in the dialog
     * again. The views are inflated fresh on every call, so the fields always refer to the current
     * dialog.
     */
    public void showDialog(){

        if(notification != null){
            notification.cancel();
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        View downLoadDataView = inflater.inflate(R.layout.dialog_down_data, null);
        cancelButton = downLoadDataView.findViewById(R.id.dialog_exit);
        finishButton = downLoadDataView.findViewById(R.id.dialog_finish);
        progressBar = downLoadDataView.findViewById(R.id.down_data_progress);
        scrollView = downLoadDataView.findViewById(R.id.dowm_message_scrollView);

        messageView = downLoadDataView.findViewById(R.id.down_message);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing only hides the window; the dialog field stays set, which is what
                // sends later updateProgress calls down the notification branch.
                dialog.dismiss();

                // The notification is built once and then reused if the user cancels again after
                // another showDialog.
                if(notification == null){

                        notification = new NotificationHelper(activity, "进入后台下载", "下载数据", "下载数据", null);

                    notification.setOngoing(true);
                    notification.setAutoCancel(false);
                    notification.silence();
                    Intent intent = new Intent(activity,NotificationBroadcastReceiver.class);
                    intent.putExtra("try", "");
                    // Tapping the notification fires a broadcast to NotificationBroadcastReceiver.
                    // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an existing
                    // matching PendingIntent instead of creating another.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0
                            , intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notification.builder.setContentIntent(pendingIntent);

                    notification.show(0x3ff);
                }

                // The bar is reset to 0, then updateProgress pushes the current value at once. A
                // transfer already at 60 shows 60 straight away, and one that has already finished
                // sends its broadcast.
                notification.updateProgress(100,0);
                updateProgress();

            }

        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only 100 and 0 produce a callback, and the finish button is visible only at
                // those values. reset runs afterwards in every case.
                if (progress == 100){
                    // The fixed prefix and projectPath are joined with "%%", the same separator
                    // onProgress splits on.
                    callback.onSuccess("下载成功%%"+projectPath,null);
                }
                if (progress == 0){
                    // When the accumulated log contains the wrong-credentials text, that text is
                    // passed as the second argument so the caller can tell this error apart.
                    if (message.contains("用户名或密码错误")){
                        callback.onError(message,"用户名或密码错误");
                    }else {
                        callback.onError(message,null);
                    }
                }
                reset();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Back and outside touches are blocked, so the dialog can only be left through the cancel
        // or finish buttons.
        builder.setView(downLoadDataView)
                .setCancelable(false)
                .setTitle("数据下载");
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // The window attributes are changed after show(). For example, a screen 1080 pixels wide
        // gives a dialog width of 1080 * 9 / 10 = 972.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams param = window.getAttributes();
//设置宽度为全屏宽度的9/10
        param.width = DownloadDialog.getScreenWidth(activity) * 9 / 10;
        param.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(param);

    }
    /**
     * Returns the width in pixels of the default display, read through the window service.
     */
    public static int getScreenWidth(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
//填充数据
        manager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * Content with the project-path marker is metadata: only the text after the first "%%" is
     * stored, and progress, message and the UI stay unchanged. Such content must contain "%%", or
     * indexing [1] throws. For example, "工程路径%%abc" stores "abc".
     */
    public void onProgress(int progress, String content) {
        if (content.contains("工程路径")){
            projectPath = content.split("%%")[1];
        }else {
            this.progress = progress;
            this.message += content;
            updateProgress();
        }
    }

    /**
     * Must be called before any onProgress, since it creates the dialog that updateProgress
     * dereferences. Each call registers a new receiver with LocalBroadcastManager for the action
     * used in updateProgress.
     */
    public void start(Activity activity, TransferCallback callback) {
            this.callback = callback;
            this.activity =activity;
            showDialog();

        receiver = new NotificationBroadcastReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction("aaaaa");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(receiver,intentFilter);

    }

    /**
     * Clears the view, the singleton and the accumulated state, so the next download starts from
     * progress 0 with an empty log. activity is kept because unregistering needs its application
     * context. The notification field is left as it is.
     */
    public void reset() {
        if(dialog!=null) {
            if (dialog.isShowing())
                dialog.dismiss();
            dialog = null;
        }
        instance = null;
        progress = 0;
        message ="";
        projectPath="";
        if(intentFilter!=null&&receiver!=null){
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(receiver);
            receiver = null;
            intentFilter = null;
        }

    }


    /**
     * Replaces the activity used for UI-thread posting, broadcasts and the next showDialog. It
     * does not rebuild a dialog that is already showing.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }





}
