package at.privatra.sdk.ui.features.privatra

import at.privatra.sdk.ui.presentation.viewservices.navigation.BackBottomSheetNavigationRequest

/**
 * Action to go back in the bottom sheet navigation.
 */
internal class BackBottomSheetAction(
    private val viewModel: BCUiPrivatraViewModel
) : () -> Unit {

    override fun invoke() {
        // Only raises the request; stepping back happens where navigationRelay is observed.
        viewModel.navigationRelay.raise(BackBottomSheetNavigationRequest)
    }
}
