/*
 * Shows progress while fetching the tutorial, then navigates to it when it has pages, and
 * otherwise proceeds to the first view.
 */
package at.privatra.sdk.ui.features.privatra

import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.ui.presentation.viewservices.navigation.TutorialNavigationRequest
import at.privatra.sdk.ui.utils.coroutines.runWithProgress

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine to load tutorial data and navigate accordingly.
 */
internal class TutorialLoadCoroutine(
    private val viewModel: BCUiPrivatraViewModel
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        var result: BCTutorial? = null
        try {
            viewModel.progressService?.progressVisible?.accept(true)
            result = scope.runWithProgress(null, 3000L) {
                try {
                    viewModel.settingsRepository.requestTutorial()
                } catch (exception: Exception) {
                    // Repository errors become null here, so they lead to the first view instead
                    // of escaping.
                    null
                }
            }
        } catch (exception: Exception) {
            // Loading failed, the first view is shown instead.
        } finally {
            // Hidden in finally, so the indicator is cleared after success, failure or
            // cancellation.
            viewModel.progressService?.progressVisible?.accept(false)
        }

        // A tutorial with null or empty pages is treated like a failed load.
        if (result != null && result.pages.isNullOrEmpty().not()) {
            val action = TutorialNavigationRequest(result)
            viewModel.navigationRelay.raise(action)
        } else {
            viewModel.proceedToFirstView()
        }
    }
}
