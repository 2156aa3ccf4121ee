/*
 * Assembles the CardRepositoryImpl from the Android context, the token manager, three business
 * repositories and two presentation services, all taken from the Koin scope. coreKoinModule
 * registers it as the single CardRepository, so this runs once per Koin container, and every
 * dependency it pulls must be resolvable by then. Injection parameters are ignored.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService
import at.privatra.sdk.ui.presentation.viewservices.notification.NotificationService

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class CardRepositoryFactory : Function2<Scope, ParametersHolder, CardRepositoryImpl> {
    /**
     * androidContext() reads the Context given to Koin at start-up and throws if none was
     * supplied.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): CardRepositoryImpl =
        CardRepositoryImpl(
            scope.androidContext(),
            scope.get<BCTokenManager>(),
            scope.get<NotificationRepository>(),
            scope.get<SettingsRepository>(),
            scope.get<NotificationService>(),
            scope.get<ProviderRepository>(),
            scope.get<DeviceService>()
        )

    companion object {
        val instance = CardRepositoryFactory()
    }
}
