/*
 * Creates a NotificationRepositoryImpl from the Android Context that Koin holds. androidContext()
 * throws if Koin was started without an Android context, so startup must supply one before this
 * runs.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.notification.NotificationRepositoryImpl
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class NotificationRepositoryImplDefinition : Function2<Scope, ParametersHolder, NotificationRepositoryImpl> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): NotificationRepositoryImpl {
        return NotificationRepositoryImpl(
            context = scope.androidContext(),
        )
    }
    companion object { val Instance = NotificationRepositoryImplDefinition() }
}
