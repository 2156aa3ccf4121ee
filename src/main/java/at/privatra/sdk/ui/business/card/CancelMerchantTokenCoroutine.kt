package at.privatra.sdk.ui.business.card

import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenConfirm
import at.privatra.sdk.ui.utils.coroutines.awaitCallback

internal class CancelMerchantTokenCoroutine(
    private val repository: CardRepositoryImpl,
    private val confirmation: PaymentStateMerchantTokenConfirm
) {
    /**
     * Cancels the merchant token request. Errors are ignored; only after a successful
     * cancel is polling stopped.
     */
    suspend operator fun invoke() {
        try {
            awaitCallback { callback ->
                repository.tokenManager.cancelMerchantTokenRequest(
                    confirmation.identifier,
                    callback
                )
            }
        } catch (e: Exception) {
            // Returning here keeps polling alive when the cancel fails.
            return
        }

        try {
            // A failure to stop polling is swallowed, since the cancel already succeeded and the
            // caller sees no error.
            repository.polling.cancel()
        } catch (e: Exception) {
            // errors are ignored
        }
    }
}
