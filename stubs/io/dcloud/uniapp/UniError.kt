// Stand-in for the uni-app runtime's error types (io.dcloud.uniapp.IUniError and UniError); a
// UniError is a Throwable, so a promise can reject with it.
package io.dcloud.uniapp

interface IUniError {
    var errCode: Number
}

open class UniError : Exception(), IUniError {
    var errSubject: String = ""
    override var errCode: Number = 0
    var errMsg: String = ""
    override var message: String? = null
}
