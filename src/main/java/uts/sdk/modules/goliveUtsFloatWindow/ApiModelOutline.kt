/*
 * Wraps the platform NotificationChannel constructor in a static, Java-callable helper, next to an
 * empty static method.
 */
package uts.sdk.modules.goliveUtsFloatWindow

import android.app.NotificationChannel

object ApiModelOutline {
    // Creates a notification channel (API 26+)
    @JvmStatic
    fun newNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun noop() {
    }
}
