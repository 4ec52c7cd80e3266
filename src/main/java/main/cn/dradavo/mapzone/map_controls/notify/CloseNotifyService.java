/*
 * Briefly becomes a foreground service and then stops. onCreate posts an empty-titled notification
 * under id 2000 and immediately calls stopNotifyService with itself. On API 26 and later that
 * helper drops the foreground notification and stops the service only when a service instance is
 * given. On older versions it always sends the stop request.
 */
package main.cn.dradavo.mapzone.map_controls.notify;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class CloseNotifyService extends Service {
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 通知
		Notification notification = NotificationHelper.buildNotification(this, "", "");
		startForeground(2000, notification);


		// 关闭服务
		stopNotifyService(this, this);
	}

	public static void stopNotifyService(Context context, CloseNotifyService service) {
		// 判断版本号
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// With a null service on API 26 and later, this call neither removes a notification
			// nor stops anything.
			if (service != null) {
				service.stopForeground(true);
				Intent notifyClose = new Intent(context, CloseNotifyService.class);
				context.stopService(notifyClose);
			}
		} else {
			Intent notifyClose = new Intent(context, CloseNotifyService.class);
			context.stopService(notifyClose);
		}

	}
}
