package at.privatra.sdk.ui.business.card

import at.privatra.sdk.token.BCCard
import at.privatra.sdk.token.BCTokenManager

/**
 * A function that takes a token result callback.
 */
typealias LambdaType = (BCTokenManager.BCTokenResultCallback<List<BCCard>>)->Unit

/**
 * A lambda that fetches the cards from the token manager with the given callback.
 */
internal class GetCardsLambda(
    private val repository: CardRepositoryImpl
) : LambdaType {
    /**
     * Returns Unit to fit LambdaType, so any result must reach the caller through the callback.
     */
    override fun invoke(callback: BCTokenManager.BCTokenResultCallback<List<BCCard>>) {
        repository.tokenManager.getCards(callback)
    }
}
