/*
 * Creates the tutorial view model, resolving its notification and card repositories from the Koin
 * scope by type and ignoring any passed parameters.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.tutorial.BCUiTutorialViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TutorialViewModelFactory {

    operator fun invoke(
        scope: Scope,
        @Suppress("UNUSED_PARAMETER") parameters: ParametersHolder,
    ) = BCUiTutorialViewModel(
        notificationRepository = scope.get(),
        cardRepository = scope.get(),
    )
}
