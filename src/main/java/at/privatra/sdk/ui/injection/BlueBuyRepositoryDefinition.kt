/*
 * Supplies the Koin definition that builds BlueBuyRepositoryImpl, resolving each of its four
 * constructor arguments by type from the requesting scope.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.bluebuy.BlueBuyRepositoryImpl

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object BlueBuyRepositoryDefinition {

    val instance: Scope.(ParametersHolder) -> BlueBuyRepositoryImpl
        get() = {
            BlueBuyRepositoryImpl(
                get(),
                get(),
                get(),
                get()
            )
        }
}
