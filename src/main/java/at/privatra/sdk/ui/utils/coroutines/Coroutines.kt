package at.privatra.sdk.ui.utils.coroutines

import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import com.jakewharton.rxrelay2.Relay
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Suspends until the token SDK answers the callback handed to [block]; an error answer, or an
 * exception thrown by [block] itself, is thrown here.
 */
suspend fun <T> awaitResult(block: (BCTokenManager.BCTokenResultCallback<T>) -> Unit): T =
    suspendCancellableCoroutine { continuation ->
        val callback = object : BCTokenManager.BCTokenResultCallback<T> {
            override fun onError(exception: BCTokenException) {
                if (continuation.isActive) continuation.resumeWithException(exception)
            }

            override fun onResult(result: T) {
                if (continuation.isActive) continuation.resume(result)
            }
        }
        try {
            block(callback)
        } catch (e: Exception) {
            if (continuation.isActive) continuation.resumeWithException(e)
        }
    }

suspend fun awaitCallback(block: (BCTokenManager.BCTokenResultCallback<Boolean>) -> Unit): Boolean =
    awaitResult(block)

/**
 * Runs [block] with the progress shown, optionally within [timeoutMillis], and hides it again.
 */
suspend fun <T> CoroutineScope.runWithProgress(
    progressVisible: Relay<Boolean>?,
    timeoutMillis: Long? = null,
    block: suspend () -> T
): T {
    progressVisible?.accept(true)
    try {
        return if (timeoutMillis == null) block() else withTimeout(timeoutMillis) { block() }
    } finally {
        progressVisible?.accept(false)
    }
}

suspend fun <T> runWithProgress(
    scope: CoroutineScope,
    progressVisible: Relay<Boolean>?,
    block: suspend CoroutineScope.() -> T
): T = scope.runWithProgress(progressVisible) { scope.block() }
