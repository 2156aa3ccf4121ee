/*
 * Supplies the Koin definition for ChooseProductViewModel, resolving its single constructor
 * argument by type from the requesting scope.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.bluebuy.product.ChooseProductViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ChooseProductViewModelDefinition {

    val instance: Scope.(ParametersHolder) -> ChooseProductViewModel
        get() = {
            ChooseProductViewModel(get())
        }
}
