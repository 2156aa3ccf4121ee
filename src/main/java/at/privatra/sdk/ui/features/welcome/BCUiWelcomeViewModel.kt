package at.privatra.sdk.ui.features.welcome

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService

/**
 * The welcome screen of a new wallet.
 */
internal class BCUiWelcomeViewModel(
    private val settingsRepository: SettingsRepository,
    private val pinService: PinService
) : ViewModel()
