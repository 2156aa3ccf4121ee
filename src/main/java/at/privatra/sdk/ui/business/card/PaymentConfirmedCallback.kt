package at.privatra.sdk.ui.business.card

/**
 * Callback that is invoked when the card product has confirmed the payment. It runs the optional
 * completion callback and then sends the payment confirmed notification.
 */
internal class PaymentConfirmedCallback(
    private val onComplete: (() -> Unit)?,
    private val repository: CardRepositoryImpl
): () -> Unit {
    override fun invoke() {
        // Order matters: the completion runs first, and a throw from it skips the notification.
        onComplete?.invoke()
        repository.sendNotificationOnPaymentConfirmed()
    }
}
