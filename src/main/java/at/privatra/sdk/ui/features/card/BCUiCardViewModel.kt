package at.privatra.sdk.ui.features.card

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import at.privatra.sdk.token.BCCard
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.BCUiError
import io.reactivex.Observable
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The card screen: the wallet's cards, loaded from the backend.
 */
internal class BCUiCardViewModel(private val cardRepository: CardRepository) : ViewModel() {
    val cards: Observable<List<BCCard>> = cardRepository.cards

    fun load() {
        viewModelScope.launch {
            try {
                cardRepository.reloadCards()
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }
}

/** Posted when an m-commerce payment could not be approved. */
internal class BCUICardViewEventOnMCommerceError(val error: BCUiError)
