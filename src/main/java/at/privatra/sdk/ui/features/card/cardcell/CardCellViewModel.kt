package at.privatra.sdk.ui.features.card.cardcell

import android.app.Application
import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository

/**
 * One card of the card screen.
 */
internal class CardCellViewModel(
    private val application: Application,
    private val cardRepository: CardRepository,
    private val notificationRepository: NotificationRepository
) : ViewModel()
