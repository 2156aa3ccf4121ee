/*
 * Builds SettingsRepositoryImpl from the Android Context held by Koin and the BCTokenManager
 * resolved in the scope. androidContext() throws when Koin has no Android context, and the token
 * manager must also be registered.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.settings.SettingsRepositoryImpl
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class SettingsRepositoryImplDefinition : Function2<Scope, ParametersHolder, SettingsRepositoryImpl> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SettingsRepositoryImpl {
        return SettingsRepositoryImpl(
            context = scope.androidContext(),
            bcTokenManager = scope.get<BCTokenManager>(),
        )
    }
    companion object { val Instance = SettingsRepositoryImplDefinition() }
}
