/*
 * Error contract for float-window failures, requiring a writable numeric errCode.
 */
package uts.sdk.modules.goliveUtsFloatWindow

import io.dcloud.uniapp.IUniError

interface FloatFail : IUniError {
	override var errCode: Number;
}
