/*
 * Builds a BCUiDialogViewModel for Koin from the Application resolved out of the calling scope;
 * any injection parameters are ignored.
 */
package at.privatra.sdk.ui.injection

import android.app.Application

import at.privatra.sdk.ui.features.dialog.BCUiDialogViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiDialogViewModelFactory : Function2<Scope, ParametersHolder, BCUiDialogViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCUiDialogViewModel =
        BCUiDialogViewModel(
            scope.get<Application>()
        )

    companion object {
        // Shared instance that Koin definitions can call as their factory, since the class holds
        // no state.
        val instance = BCUiDialogViewModelFactory()
    }
}
