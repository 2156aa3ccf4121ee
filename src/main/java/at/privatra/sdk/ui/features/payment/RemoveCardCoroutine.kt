package at.privatra.sdk.ui.features.payment

/** removes a card, ignoring failures, and reloads the cards afterwards **/
internal class RemoveCardCoroutine(
    private val model: BCUiPaymentViewModel,
    private val cardId: String
) {
    suspend fun remove() {
        // A failure in removal never reaches the caller.
        try {
            model.cardRepository.removeCard(cardId)
        } catch (e: Exception) {
        }
        // Runs whether or not the removal succeeded, so the card list is refreshed either way.
        model.cardRepository.reloadCards()
    }
}
