/*
 * Builds notifications and registers the app's notification channels. The builders post on the
 * channel "hhhtxh". On API 26 and later, setupChannels registers three channels: "hhhtxh" at
 * default importance with vibration off, "track" at high importance, and "download" at high
 * importance with no sound, a red light and a vibration pattern. setupChannels also stores the
 * small icon in a static field that both static builders read, so it has to run before any
 * notification is built.
 */
package main.cn.dradavo.mapzone.map_controls.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {
    /**
     * A single instance is created eagerly, and getInstance returns it; it is the way to reach the
     * instance method setupChannels.
     */
    private static NotificationHelper instance = new NotificationHelper();

    /**
     * Stays 0 until setupChannels runs, so a notification built earlier carries icon id 0.
     */
    private static int smallIcon;

    public static NotificationHelper getInstance() {
        return instance;
    }


    /**
     * 位置通知
     *
     * @param context
     * @return
     */
    public static Notification buildLocationNotification(Context context) {
        // The id must match a channel created in setupChannels, because on API 26 and later a
        // notification posted to an unregistered channel is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "hhhtxh");
        builder.setSmallIcon(smallIcon);
        builder.setContentTitle((CharSequence) "定位服务");
        builder.setContentText((CharSequence) "正在后台获取当前位置");
        builder.setAutoCancel(true);
        // Ongoing keeps the notification from being swiped away even though auto-cancel is set.
        builder.setOngoing(true);
        return builder.build();
    }

    public static Notification buildNotification(Context context, String title, String content) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "hhhtxh");
        builder.setSmallIcon(smallIcon);
        builder.setContentTitle((CharSequence) title);
        builder.setContentText((CharSequence) content);
        // The shown timestamp is the moment the notification is built, not when it is posted.
        builder.setWhen(System.currentTimeMillis());
        // 禁用震动功能
        builder.setVibrate(new long[]{0});
        return builder.build();
    }

    /**
     * 创建通知渠道
     */
    public void setupChannels(Context mContext, int icon) {
        // Writes the static field through the instance, so every later build, from any caller,
        // uses this icon.
        this.smallIcon = icon;
        // 判断版本号
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 定位服务
            NotificationChannel locationChannel = new NotificationChannel("hhhtxh", "" + "定位服务", NotificationManager.IMPORTANCE_DEFAULT);
            locationChannel.setDescription("获取当期设备的位置。");
            // 禁用震动功能
            locationChannel.enableVibration(false);
            locationChannel.setVibrationPattern(new long[]{0});

            // 轨迹记录
            NotificationChannel trackChannel = new NotificationChannel("track", "" + "轨迹服务", NotificationManager.IMPORTANCE_HIGH);
            trackChannel.setDescription("后台记录调查人员的轨迹。");

            // 影像下载
            NotificationChannel downloadChannel = new NotificationChannel("download", "影像下载", NotificationManager.IMPORTANCE_HIGH);
            downloadChannel.setDescription("将在线影像下载到本地");

            downloadChannel.setSound(null, null);

            // 开启指示灯
            downloadChannel.enableLights(true);
            downloadChannel.setLightColor(Color.RED);
            // 是否打开震动功能
            downloadChannel.enableVibration(true);
            // 设置震动频率
            downloadChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});


            // Creating a channel whose id already exists only updates some of its attributes, so
            // changes made here to importance or vibration may not reach devices where the channel
            // was created earlier.
            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(downloadChannel);
            manager.createNotificationChannel(locationChannel);
            manager.createNotificationChannel(trackChannel);
        }
    }
}
