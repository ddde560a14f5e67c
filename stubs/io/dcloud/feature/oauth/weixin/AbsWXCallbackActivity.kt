// Stand-in for the WeChat sign-in callback base (a sign-in service, not rebuilt here): it takes no
// sign-in result and closes at once.
package io.dcloud.feature.oauth.weixin

import android.app.Activity
import android.os.Bundle

open class AbsWXCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
