/*
 * Koin factory for TutorialPageViewModel, which needs no dependencies. It reads neither the scope
 * nor the parameters, and each call constructs a new instance.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.tutorial.page.TutorialPageViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TutorialPageViewModelFactory {

    operator fun invoke(
        scope: Scope,
        @Suppress("UNUSED_PARAMETER") parameters: ParametersHolder,
    ) = TutorialPageViewModel()
}
