/*
 * Builds a NavigationService bound to a Fragment supplied as the first injection parameter,
 * together with the ProviderRepository from the scope. Callers must pass that Fragment when
 * resolving, or creation throws.
 */
package at.privatra.sdk.ui.injection

import androidx.fragment.app.Fragment

import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationServiceImpl

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class NavigationServiceFactory : Function2<Scope, ParametersHolder, NavigationService> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): NavigationService {

        // The parameter is read as Any and then narrowed, so a wrong caller fails here with its
        // class in the message, for example passing an Activity.
        val navigationController = parameters.elementAt<Any>(0, Any::class).let {
            when (it) {
                is Fragment -> it
                else -> throw IllegalArgumentException("NavigationService not providable for class ${it.javaClass}")
            }
        }

        return NavigationServiceImpl(
            navigationController,
            scope.get<ProviderRepository>()
        )
    }

    companion object {
        val instance = NavigationServiceFactory()
    }
}
