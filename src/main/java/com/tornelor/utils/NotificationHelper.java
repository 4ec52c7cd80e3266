/*
 * Builds one status-bar notification, posts it, and then keeps updating or removing it. The
 * constructor prepares a shared Notification.Builder; on Android O and later it first registers a
 * silent channel whose id the builder uses. Each call to show posts the builder's current state
 * under an id and remembers that id, so updateProgress and cancel act on whatever show posted
 * last. Setters such as setOngoing, silence and setContentActivity only change the builder or a
 * flag, and take effect at the next show.
 */
package com.tornelor.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.tornelor.R;

/**
 * 通知栏帮助类
 */
public class NotificationHelper {

    private NotificationManager manager;
    private NotificationChannel channel;
    private static final int smallIcon = R.drawable.ic_notification;
    /**
     * -1 means nothing has been shown yet. cancel returns early on it, and updateProgress reposts
     * under this id, so show must run before any progress update.
     */
    private int lastNotificationId = -1;
    /**
     * Read by show to pin the notification, and by cancel to choose cancelAll over a single
     * cancel.
     */
    private boolean ongoing = false;
    /**
     * Public, so callers can tune the notification directly. Every show builds from whatever state
     * the builder holds at that moment.
     */
    public Notification.Builder builder = null;

    public NotificationHelper(Context context, String ticker, String title, String content, PendingIntent content_intent) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels are required from O on, so the channel is registered before the builder is
        // bound to its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
            builder = new Notification.Builder(context, "notify1");
        } else {
            builder = new Notification.Builder(context);
        }
        // Null or empty texts are skipped, which leaves that field unset instead of blank.
        if (!TextUtils.isEmpty(ticker))
            builder.setTicker(ticker);
        if (!TextUtils.isEmpty(title))
            builder.setContentTitle(title);
        if (!TextUtils.isEmpty(content))
            builder.setContentText(content);

        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        // Vibration is the only default requested; silence clears it.
        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        builder.setSmallIcon(smallIcon);
        if (content_intent != null)
            builder.setContentIntent(content_intent);

    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel() {
        // On O and later the channel's own sound, light and vibration settings apply to every
        // notification posted on it.
        channel = new NotificationChannel("notify1", "Channel1",
                NotificationManager.IMPORTANCE_DEFAULT);

        channel.setSound(null, null);
        channel.enableLights(true);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
    }

    /**
     * 弹出
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public NotificationHelper show(int id) {
        Notification notification;
        // Below Jelly Bean the builder has no build method, so the older getNotification is used
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        // These flags are set on the built Notification, not on the builder, so they have to be
        // applied again after every build.
        if (ongoing)
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        manager.notify(id, notification);
        // Remembered so later progress updates replace this notification instead of posting a new
        // one.
        lastNotificationId = id;
        return this;
    }

    /**
     * 不发出声音
     */
    public void silence() {
        builder.setDefaults(0);
    }

    public NotificationHelper setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
        return this;
    }


    /**
     * 通知栏更新进度
     */
    public void updateProgress(long totalSize, long uploadedSize) {
        // A total of -1 marks an unknown size. Only the raw uploaded count is shown, and the
        // progress bar is left as it was.
        if (totalSize == -1) {
            builder.setContentText("\u4e0b\u8f7d\u8fdb\u5ea6\uff1a" + uploadedSize + "/\u8ba1\u7b97\u4e2d\u2026\u2026");
            show(lastNotificationId);
        } else {
            // Progress is kept in tenths of a percent. For example, 500 of 2000 gives
            // 500*1000/2000 = 250, so the bar shows 250 of 1000 and the text shows 25.0%.
            double b = Math.round(uploadedSize * 1000.00 / totalSize);
            builder.setProgress(1000, (int) b, false);
            builder.setContentText("\u4e0b\u8f7d\u8fdb\u5ea6\uff1a" + Double.toString(b / 10.00) + "%");
            show(lastNotificationId);
        }
    }

    /**
     * 通知栏清空，任务已经完成
     */
    public void cancel() {
        if (lastNotificationId == -1)
            return;
        if (ongoing) {
            // An ongoing notification is removed with cancelAll, which also clears every other
            // notification this app has posted.
            manager.cancelAll();
        } else {
            manager.cancel(lastNotificationId);
        }
    }

    /**
     * 设置点击通知的启动Activity
     */
    public void setContentActivity(Context packageContext,
                                   Class<? extends Activity> cls) {
        // FLAG_ONE_SHOT makes this PendingIntent usable only once.
        PendingIntent contentIntent = PendingIntent.getActivity(packageContext,
                1, new Intent(packageContext, cls),
                PendingIntent.FLAG_ONE_SHOT);

        builder.setContentIntent(contentIntent);
    }
    /**
     * 可设置点击通知不清除
     */
    public void setAutoCancel(boolean enable) {
        // Passing false keeps the notification after the user taps it.
        builder.setAutoCancel(enable);
    }
}
