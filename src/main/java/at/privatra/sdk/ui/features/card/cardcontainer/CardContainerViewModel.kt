package at.privatra.sdk.ui.features.card.cardcontainer

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository

/**
 * The pager of cards on the card screen.
 */
internal class CardContainerViewModel(
    private val cardRepository: CardRepository,
    private val notificationRepository: NotificationRepository
) : ViewModel()
