/*
 * Callback that hides the progress indicator, then resets the progress state.
 */
package at.privatra.sdk.ui.features.privatra

/**
 * Action to reset progress.
 */
internal class ProgressResetAction(
    private val viewModel: BCUiPrivatraViewModel
) : () -> Unit {

    override fun invoke() {
        // Does nothing while no progress service is set.
        viewModel.progressService?.progressVisible?.accept(false)
        viewModel.progressState.reset()
    }
}
