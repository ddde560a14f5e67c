/*
 * Declares an activity that adds no members, so all behavior comes from AbsWXCallbackActivity.
 */
package tv.jalsazo.lemon.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
