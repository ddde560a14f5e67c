// Stand-in for the uni-app UTS runtime's promise (io.dcloud.uts.UTSPromise and toDeferred): the
// executor gets resolve and reject; the first of them settles it, and the result reaches its Deferred.
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

open class UTSPromise<T>(executor: (resolve: (value: T) -> Unit, reject: (reason: Any?) -> Unit) -> Unit) {
    internal val deferred = CompletableDeferred<T>()

    init {
        val reject: (Any?) -> Unit = { reason ->
            deferred.completeExceptionally(reason as? Throwable ?: Exception(reason.toString()))
        }
        try {
            executor({ value -> deferred.complete(value) }, reject)
        } catch (e: Throwable) {
            reject(e)
        }
    }
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = deferred
