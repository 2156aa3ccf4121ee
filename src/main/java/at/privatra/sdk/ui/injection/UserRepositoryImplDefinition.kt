/*
 * Creates UserRepositoryImpl over the SharedPreferences resolved from the Koin scope, which
 * SharedPreferencesDefinition can supply when it is registered for that type. Parameters are
 * ignored.
 */
package at.privatra.sdk.ui.injection

import android.content.SharedPreferences
import at.privatra.sdk.ui.business.user.UserRepositoryImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class UserRepositoryImplDefinition : Function2<Scope, ParametersHolder, UserRepositoryImpl> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): UserRepositoryImpl {
        return UserRepositoryImpl(
            sharedPreferences = scope.get<SharedPreferences>(),
        )
    }
    companion object { val Instance = UserRepositoryImplDefinition() }
}
