/*
 * Callback that returns navigation to root, posts an SDK-reset event, then opens the first view.
 */
package at.privatra.sdk.ui.features.privatra

import at.privatra.sdk.ui.presentation.viewservices.navigation.RootNavigationRequest

/**
 * Action to reset the root navigation state.
 */
internal class RootNavigationResetAction(
    private val viewModel: BCUiPrivatraViewModel
) : () -> Unit {

    override fun invoke() {
        // A new request instance is built on every call.
        viewModel.navigationRelay.raise(RootNavigationRequest())
        viewModel.viewEventRelay.post(BCUiPrivatraViewEventOnSdkReset)
        viewModel.toFirstView()
    }
}
