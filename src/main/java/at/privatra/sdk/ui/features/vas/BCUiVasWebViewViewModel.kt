package at.privatra.sdk.ui.features.vas

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService

/**
 * The value-added-service web view below a payment.
 */
internal class BCUiVasWebViewViewModel(
    private val settingsRepository: SettingsRepository,
    private val notificationRepository: NotificationRepository,
    private val deviceService: DeviceService,
    private val providerRepository: ProviderRepository
) : ViewModel()

/** Posted when an onboarding starts from the VAS web view. */
object BCUiVasWebViewEventOnOnboarding
