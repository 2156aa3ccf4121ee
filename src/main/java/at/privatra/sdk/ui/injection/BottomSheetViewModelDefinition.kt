/*
 * Supplies the Koin definition for BottomSheetViewModel, filling both constructor arguments by
 * type from the resolving scope.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object BottomSheetViewModelDefinition {

    val instance: Scope.(ParametersHolder) -> BottomSheetViewModel
        get() = {
            BottomSheetViewModel(get(), get())
        }
}
