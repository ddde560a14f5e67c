/*
 * Keeps background playback alive as a foreground service with a persistent low-importance
 * notification. onCreate registers the channel before onStartCommand builds the notification on it
 * and calls startForeground, and onDestroy removes the notification.
 */
package uts.sdk.modules.goliveUtsFloatWindow

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

open class FloatPlayService : Service() {
	
	override fun onCreate() {
		super.onCreate();
		createNotificationChannel();
	}
	
	override fun onBind(intent: Intent): IBinder? {
		return null;
	}
	
	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// Id 1001 is reused, so repeated starts replace one notification. START_STICKY asks the
		// system to recreate the service after it is killed.
		startForeground(1001, createNotification())
		return START_STICKY;
	}
	
	override fun onDestroy() {
		// Passing true also removes the notification.
		stopForeground(true);
		super.onDestroy();
	}
	
	fun createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val channel = NotificationChannel("float_play_channel",
				"后台播放保活",
				NotificationManager.IMPORTANCE_LOW).apply {
				description = "保持悬浮窗后台播放不被中断"
			}
			val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;
			manager.createNotificationChannel(channel);
		}
	}
	
	fun createNotification(): Notification {
		var notifyBuilder : Notification.Builder = 
			Notification.Builder(this);
		// This id must match the channel created in createNotificationChannel. Below API 26 no
		// channel id is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notifyBuilder.setChannelId("float_play_channel");
		}
		notifyBuilder.setContentTitle("悬浮窗播放中")
			.setContentText("正在后台运行...")
			.setSmallIcon(android.R.drawable.ic_media_play);
		val launchIntent = packageManager.getLaunchIntentForPackage(packageName);
		// Tapping the notification opens the app's launch activity. If the package has none, the
		// notification has no tap action.
		if (launchIntent != null) {
			notifyBuilder.setContentIntent(PendingIntent.getActivity(this, 0, launchIntent,
					PendingIntent.FLAG_IMMUTABLE));
		}
		return notifyBuilder.build();
	}
}
