package at.privatra.sdk.ui.features.genericchooser

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.notification.NotificationRepository

/**
 * A list of options to choose one from.
 */
internal class GenericChooserViewModel(private val notificationRepository: NotificationRepository) : ViewModel()
