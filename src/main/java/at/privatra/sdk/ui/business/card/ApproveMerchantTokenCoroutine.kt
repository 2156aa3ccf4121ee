package at.privatra.sdk.ui.business.card

import at.privatra.sdk.ui.utils.coroutines.awaitCallback

internal class ApproveMerchantTokenCoroutine(
    private val repository: CardRepositoryImpl,
    private val requestId: Long?
) {
    /**
     * Both failures are swallowed, so this never throws to the caller.
     */
    suspend operator fun invoke() {
        try {
            awaitCallback { callback ->
                repository.tokenManager.approveMerchantTokenRequest(
                    requestId!!,
                    callback
                )
            }
        } catch (e: Exception) {
            // errors are ignored, polling keeps running
            return
        }
        // Reached only after a successful approval; a cancel error must not turn that outcome into
        // a failure.
        try {
            // the request was approved, so polling can stop
            repository.polling.cancel()
        } catch (e: Exception) {
            // errors are ignored
        }
    }
}
