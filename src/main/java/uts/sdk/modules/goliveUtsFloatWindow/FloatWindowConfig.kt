/*
 * Optional float-window settings for start. Every field may be null, so readers must supply their
 * own defaults.
 */
package uts.sdk.modules.goliveUtsFloatWindow

import io.dcloud.uts.UTSObject

open class FloatWindowConfig (
	open var sizePx: Number? = null,
	open var initialXPercent: Number? = null,
	open var initialYPercent: Number? = null,
	open var cornerRadiusPercent: Number? = null,
	open var background: String? = null,
	open var animation: String? = null,
	open var dragScale: Number? = null,
	open var edgeSnap: String? = null,
) : UTSObject()
