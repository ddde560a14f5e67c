// Stand-in for the WeChat pay callback base (a billing service, not rebuilt here): it always answers
// unpaid (RESULT_CANCELED) and closes at once.
package io.dcloud.feature.payment.weixin

import android.app.Activity
import android.os.Bundle

open class AbsWXPayCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
