/*
 * Builds a BCUiWelcomeViewModel from the SettingsRepository and PinService in the Koin scope and
 * ignores parameters.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeViewModel
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiWelcomeViewModelDefinition : Function2<Scope, ParametersHolder, BCUiWelcomeViewModel> {
    /**
     * If either type is not registered, scope.get throws before the constructor runs.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCUiWelcomeViewModel {
        return BCUiWelcomeViewModel(
            settingsRepository = scope.get<SettingsRepository>(),
            pinService = scope.get<PinService>(),
        )
    }
    companion object { val Instance = BCUiWelcomeViewModelDefinition() }
}
