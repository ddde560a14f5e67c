package uts.sdk.modules.goliveUtsFloatWindow

import io.dcloud.uniapp.UniError

open class FloatFailImpl(errCode: Number) : UniError(), FloatFail {
	var errExt: Any? = null;
	init {
		this.errSubject = UniErrorSubject
		this.errCode = errCode;
		// Codes missing from FloatErrors get an empty message instead of null.
		this.errMsg = FloatErrors.get(errCode) ?: "";
		this.message = this.errMsg;
	}
}
