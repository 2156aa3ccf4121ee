/*
 * Creates a BCUiWebViewViewModel from the settings, notification and provider repositories
 * resolved in the Koin scope. Unlike several sibling view models, it gets no Application, and
 * parameters are ignored.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.webview.BCUiWebViewViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiWebViewViewModelDefinition : Function2<Scope, ParametersHolder, BCUiWebViewViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCUiWebViewViewModel {
        return BCUiWebViewViewModel(
            settingsRepository = scope.get<SettingsRepository>(),
            notificationRepository = scope.get<NotificationRepository>(),
            providerRepository = scope.get<ProviderRepository>(),
        )
    }
    /**
     * One stateless instance is enough, because invoke keeps nothing between calls.
     */
    companion object { val Instance = BCUiWebViewViewModelDefinition() }
}
