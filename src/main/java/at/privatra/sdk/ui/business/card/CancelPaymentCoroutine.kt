/*
 * Cancels a confirmed payment through the token manager and waits on its callback through
 * awaitCallback. The call passes the confirmation's identifier and the optional payment token.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.ui.business.models.PaymentStateConfirm
import at.privatra.sdk.ui.utils.coroutines.awaitCallback

internal class CancelPaymentCoroutine(
    private val repository: CardRepositoryImpl,
    private val confirmation: PaymentStateConfirm,
    private val paymentToken: String?
) {
    suspend operator fun invoke() {
        // ignore errors
        try {
            // Any exception here is swallowed, so callers never see a failed cancel.
            awaitCallback { callback ->
                repository.tokenManager.cancelPayment(
                    confirmation.identifier,
                    paymentToken,
                    callback
                )
            }
        } catch (e: Exception) {
        }
    }
}
