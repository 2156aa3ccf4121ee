/*
 * Builds the notification service for Koin; it needs nothing from the scope or the parameters.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.presentation.viewservices.notification.NotificationServiceImpl

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class NotificationServiceFactory : (Scope, ParametersHolder) -> NotificationServiceImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): NotificationServiceImpl {
        return NotificationServiceImpl()
    }

    companion object {
        /**
         * The factory holds no state, so this one shared instance can serve every definition that
         * uses it.
         */
        val instance = NotificationServiceFactory()
    }
}
