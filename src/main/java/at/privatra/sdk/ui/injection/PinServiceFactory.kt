/*
 * Creates a PinServiceImpl for Koin from the Android context and the notification, user, settings
 * and PIN repositories in the calling scope, ignoring injection parameters. All four repositories
 * are singles in coreKoinModule, so every service built here shares them.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.presentation.viewservices.pin.PinServiceImpl

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class PinServiceFactory : Function2<Scope, ParametersHolder, PinServiceImpl> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): PinServiceImpl =
        PinServiceImpl(
            scope.androidContext(),
            scope.get<NotificationRepository>(),
            scope.get<UserRepository>(),
            scope.get<SettingsRepository>(),
            scope.get<PinRepository>()
        )

    companion object {
        val instance = PinServiceFactory()
    }
}
