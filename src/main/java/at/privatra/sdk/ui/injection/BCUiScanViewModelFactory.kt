/*
 * Koin factory that creates a BCUiScanViewModel from the notification and provider repositories
 * resolved in the calling scope, ignoring any injection parameters.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.scan.BCUiScanViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiScanViewModelFactory : Function2<Scope, ParametersHolder, BCUiScanViewModel> {

    /**
     * Each call builds a new view model, and both repositories must be registered in the scope or
     * the get calls fail.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCUiScanViewModel =
        BCUiScanViewModel(
            scope.get<NotificationRepository>(),
            scope.get<ProviderRepository>()
        )

    companion object {
        val instance = BCUiScanViewModelFactory()
    }
}
