/*
 * Supplies the Koin definition for GenericChooserViewModel, resolving its one constructor argument
 * by type from the scope that asks for it.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object GenericChooserViewModelDefinition {

    val instance: Scope.(ParametersHolder) -> GenericChooserViewModel
        get() = {

            GenericChooserViewModel(get())
        }
}
