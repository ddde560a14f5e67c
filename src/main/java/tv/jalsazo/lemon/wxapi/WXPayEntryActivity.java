/*
 * Declares an activity that adds no members, so all behavior comes from AbsWXPayCallbackActivity.
 */
package tv.jalsazo.lemon.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
