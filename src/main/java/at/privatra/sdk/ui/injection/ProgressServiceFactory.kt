/*
 * Builds the progress service around the provider repository resolved from the Koin scope; the
 * injection parameters are not read.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressServiceImpl

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class ProgressServiceFactory : (Scope, ParametersHolder) -> ProgressServiceImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ProgressServiceImpl {
        // Each call asks the scope for the repository, so the service gets whatever instance that
        // repository's definition yields.
        return ProgressServiceImpl(scope.get<ProviderRepository>())
    }

    companion object {
        val instance = ProgressServiceFactory()
    }
}
