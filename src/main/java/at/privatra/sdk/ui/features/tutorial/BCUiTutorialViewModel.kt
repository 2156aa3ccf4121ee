package at.privatra.sdk.ui.features.tutorial

import androidx.lifecycle.ViewModel
import at.privatra.sdk.token.BCTutorialPage
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import io.reactivex.Observable

/**
 * The tutorial's pages; its pages' buttons page on (or start over), and the end of the tutorial
 * is posted for the root screen.
 */
internal class BCUiTutorialViewModel(
    private val notificationRepository: NotificationRepository,
    private val cardRepository: CardRepository
) : ViewModel() {
    var pages: List<BCTutorialPage> = emptyList()
    var paginationPrimaryColor: Int? = null
    var paginationSecondaryColor: Int? = null

    val restart: Observable<*> = notificationRepository.events.ofType(BCUiTutorialViewEventOnRestart::class.java)
    val nextPage: Observable<*> = notificationRepository.events.ofType(BCUiTutorialViewEventOnNext::class.java)

    fun skip() = notificationRepository.post(BCUiTutorialViewEventOnFinished)
}

sealed class BCUiTutorialViewEvent

object BCUiTutorialViewEventOnNext : BCUiTutorialViewEvent()

object BCUiTutorialViewEventOnRestart : BCUiTutorialViewEvent()

object BCUiTutorialViewEventOnFinished : BCUiTutorialViewEvent()
