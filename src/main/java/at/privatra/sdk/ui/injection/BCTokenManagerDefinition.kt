/*
 * Koin definition that returns the object from BCTokenManager.Instance and ignores its scope and
 * parameters, so Koin reuses that manager instead of constructing one.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.token.BCTokenManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCTokenManagerDefinition : Function2<Scope, ParametersHolder, BCTokenManager> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCTokenManager {
        return BCTokenManager.Instance.get()
    }
    companion object { val Instance = BCTokenManagerDefinition() }
}
