package uts.sdk.modules.goliveUtsFloatWindow

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * url is the only required field; every config and callback may be omitted.
 */
open class StartOptions (
	@JsonNotNull
	open var url: String,
	open var floatWindowConfig: FloatWindowConfig? = null,
	open var playConfig: PlayConfig? = null,
	open var success: ((type: Boolean) -> Unit)? = null,
	open var fail: ((options: FloatFail) -> Unit)? = null,
	open var complete: ((message: Any) -> Unit)? = null,
) : UTSObject()
