// Stand-in for the uni-app runtime's page host, the app's launcher: once created it hands the
// application context and itself to UTSAndroid, as the runtime does for the plug-ins it loads.
package io.dcloud.uniapp

import android.app.Activity
import android.os.Bundle
import io.dcloud.uts.UTSAndroid

open class UniPageActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.setHost(applicationContext, this)
    }
}
