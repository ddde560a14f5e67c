/*
 * Typed start request: url is required, while the window and play configs and the success, fail
 * and complete callbacks are optional.
 */
package uts.sdk.modules.goliveUtsFloatWindow

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StartOptions (
	@JsonNotNull
	open var url: String,
	open var floatWindowConfig: FloatWindowConfig? = null,
	open var playConfig: PlayConfig? = null,
	open var success: ((info: Boolean) -> Unit)? = null,
	open var fail: ((err: FloatFail) -> Unit)? = null,
	open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()
