/*
 * Exposes each FloatPlayService lifecycle and notification method under its own name for UTS JS
 * callers, and each wrapper just delegates to the inherited method.
 */
package uts.sdk.modules.goliveUtsFloatWindow

import android.app.Notification
import android.content.Intent
import android.os.IBinder
import io.dcloud.uts.UTSJS

class FloatPlayServiceByJs : FloatPlayService() {
	@UTSJS.alias("onCreate")
	
	fun onCreateByJs() {
		onCreate()
	}
	
	/**
	 * Returns the inherited result, START_STICKY, and as a side effect puts the service in the
	 * foreground.
	 */
	@UTSJS.alias("onStartCommand")
	
	fun onStartCommandByJs(intent: Intent?, flags: Int, startId: Int): Int {
		return onStartCommand(intent, flags, startId)
	}
	
	@UTSJS.alias("onBind")
	
	fun onBindByJs(intent: Intent): IBinder? {
		return onBind(intent)
	}
	
	@UTSJS.alias("onDestroy")
	
	fun onDestroyByJs() {
		onDestroy()
	}
	
	@UTSJS.alias("createNotificationChannel")
	
	fun createNotificationChannelByJs() {
		createNotificationChannel()
	}
	
	@UTSJS.alias("createNotification")
	
	fun createNotificationByJs(): Notification {
		return createNotification()
	}
}
