/*
 * Produces a BCUiLegalViewModel from the Application, SettingsRepository, PinService and
 * ProgressService found in the Koin scope, and ignores any parameters. The values are resolved in
 * argument order, so the first unregistered type stops construction with an exception.
 */
package at.privatra.sdk.ui.injection

import android.app.Application
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.legal.BCUiLegalViewModel
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiLegalViewModelDefinition : Function2<Scope, ParametersHolder, BCUiLegalViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCUiLegalViewModel {
        return BCUiLegalViewModel(
            application = scope.get<Application>(),
            settingsRepository = scope.get<SettingsRepository>(),
            pinService = scope.get<PinService>(),
            progressService = scope.get<ProgressService>(),
        )
    }
    /**
     * Stateless, so one instance is enough.
     */
    companion object { val Instance = BCUiLegalViewModelDefinition() }
}
