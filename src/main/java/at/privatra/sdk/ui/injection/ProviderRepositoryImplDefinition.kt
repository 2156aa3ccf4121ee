/*
 * Koin definition that constructs ProviderRepositoryImpl with no arguments and ignores both scope
 * and parameters, so it depends on nothing else in the graph.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.provider.ProviderRepositoryImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class ProviderRepositoryImplDefinition : Function2<Scope, ParametersHolder, ProviderRepositoryImpl> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ProviderRepositoryImpl {
        return ProviderRepositoryImpl()
    }
    companion object { val Instance = ProviderRepositoryImplDefinition() }
}
