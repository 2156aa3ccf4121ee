/*
 * Asks the token manager to approve a payment and waits on its callback through awaitCallback. If
 * that throws, the exception is not rethrown. When commerce data was given, an error event is
 * posted to the event bus instead.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.ui.business.models.BCUiMCommerceError
import at.privatra.sdk.ui.business.models.MCommerceData
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceError
import at.privatra.sdk.ui.utils.coroutines.awaitCallback

internal class ApprovePaymentCoroutine(
    private val data: MCommerceData?,
    private val repository: CardRepositoryImpl,
    private val requestId: Long?,
    private val paymentToken: String?
) {
    suspend operator fun invoke() {
        try {
            awaitCallback { callback ->
                repository.tokenManager.approvePayment(
                    requestId!!,
                    paymentToken,
                    0,
                    callback
                )
            }
        } catch (e: Exception) {
            // if MCommerce data is available then send an error
            data?.let {
                // The error is posted only when data is non-null. With null data the failure is
                // dropped, and invoke returns normally.
                repository.eventBus.post(
                    BCUICardViewEventOnMCommerceError(
                        BCUiMCommerceError
                    )
                )
            }
        }
    }
}
