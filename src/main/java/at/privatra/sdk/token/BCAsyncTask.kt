package at.privatra.sdk.token

import at.privatra.sdk.core.BCBackgroundTask

/**
 * Helper extension for sending BCTokenManager requests on a worker thread
 * @receiver the callback to be called with the retrieved value or error
 * @param block the code to be executed on the worker thread
 * @param T the type of the value to be returned from the block
 */
internal fun <T : Any> BCTokenManager.BCTokenResultCallback<T>.request(
    block: () -> T
) {
    object : BCBackgroundTask<Void, Void, T>() {
        @Throws(Exception::class)
        override fun handleBackground(vararg params: Void): T = block()

        override fun handleError(error: Exception) {
            // Inside the object expression `this` is the anonymous task, so the log names the task
            // class, not the callback.
            BCLog.e(
                "BCTokenManager - Failed to request " + this.javaClass.name,
                error.message
            )
            // Any exception from the block reaches the caller only as BCTokenInternalException;
            // its message is written to the log and nowhere else.
            this@request.onError(BCTokenInternalException())
        }

        override fun handleResult(result: T) {
            this@request.onResult(result)
        }
    }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
}
