/*
 * Constructs PinRepositoryImpl from the BCTokenManager and the settings, user, lifecycle and
 * notification dependencies resolved in the Koin scope, and ignores parameters. If UserRepository
 * is served by UserRepositoryImplDefinition, resolving it also pulls in SharedPreferences, so the
 * whole chain must be registered before this succeeds.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepositoryImpl
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class PinRepositoryImplDefinition : Function2<Scope, ParametersHolder, PinRepositoryImpl> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): PinRepositoryImpl {
        return PinRepositoryImpl(
            bcTokenManager = scope.get<BCTokenManager>(),
            settingsRepository = scope.get<SettingsRepository>(),
            userRepository = scope.get<UserRepository>(),
            lifecycleObserver = scope.get<LifecycleObserver>(),
            notificationRepository = scope.get<NotificationRepository>(),
        )
    }
    /**
     * Stateless, so one shared instance is enough.
     */
    companion object { val Instance = PinRepositoryImplDefinition() }
}
