// Stand-in for the uni-app runtime's Android bridge (io.dcloud.uts.UTSAndroid): it answers the
// application context and the page activity that the host hands it through setHost.
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {
    private var appContext: Context? = null
    private var uniActivity: Activity? = null

    /** Called by the host: the page activity is null while no page is open. */
    fun setHost(context: Context, activity: Activity?) {
        appContext = context
        uniActivity = activity
    }

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = uniActivity
}
