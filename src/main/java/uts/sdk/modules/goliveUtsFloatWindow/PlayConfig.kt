/*
 * Optional playback settings passed with start. Each field is nullable.
 */
package uts.sdk.modules.goliveUtsFloatWindow

import io.dcloud.uts.UTSObject

open class PlayConfig (
	open var autoPlay: Boolean? = null,
	open var volume: Number? = null,
	open var retryCount: Number? = null,
	open var resumeOnReconnect: Boolean? = null,
) : UTSObject()
