/*
 * Koin factory for BCUiVasWebViewViewModel that combines the settings, notification and provider
 * repositories with the DeviceService view service, all resolved from the calling scope. Injection
 * parameters are not used.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewViewModel
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiVasWebViewViewModelFactory : Function2<Scope, ParametersHolder, BCUiVasWebViewViewModel> {

    /**
     * Each dependency is matched by type, so the settings repository, the notification repository,
     * the DeviceService and the provider repository must all be registered in this scope.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCUiVasWebViewViewModel =
        BCUiVasWebViewViewModel(
            scope.get<SettingsRepository>(),
            scope.get<NotificationRepository>(),
            scope.get<DeviceService>(),
            scope.get<ProviderRepository>()
        )

    companion object {
        val instance = BCUiVasWebViewViewModelFactory()
    }
}
