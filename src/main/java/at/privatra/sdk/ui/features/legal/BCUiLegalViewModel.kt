package at.privatra.sdk.ui.features.legal

import android.app.Application
import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService

/**
 * The legal terms a new wallet's user accepts.
 */
internal class BCUiLegalViewModel(
    private val application: Application,
    private val settingsRepository: SettingsRepository,
    private val pinService: PinService,
    private val progressService: ProgressService
) : ViewModel()
