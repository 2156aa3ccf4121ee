/*
 * Creates a BCUiSettingsViewModel for Koin by resolving the Application and the notification,
 * provider and settings repositories from the calling scope. The ParametersHolder is not read, so
 * the view model depends only on what the scope holds.
 */
package at.privatra.sdk.ui.injection

import android.app.Application

import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiSettingsViewModelFactory : Function2<Scope, ParametersHolder, BCUiSettingsViewModel> {

    /**
     * Each dependency is looked up separately, so if any one definition is missing, creation fails
     * before the view model exists.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCUiSettingsViewModel =
        BCUiSettingsViewModel(
            scope.get<Application>(),
            scope.get<NotificationRepository>(),
            scope.get<ProviderRepository>(),
            scope.get<SettingsRepository>()
        )

    companion object {
        val instance = BCUiSettingsViewModelFactory()
    }
}
