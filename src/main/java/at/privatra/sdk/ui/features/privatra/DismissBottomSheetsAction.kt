/*
 * Zero-argument callback that, each time it runs, raises the dismiss-bottom-sheets request on the
 * view model's navigation relay.
 */
package at.privatra.sdk.ui.features.privatra

import at.privatra.sdk.ui.presentation.viewservices.navigation.DismissBottomSheets

/**
 * Action to dismiss bottom sheets.
 */
internal class DismissBottomSheetsAction(
    private val viewModel: BCUiPrivatraViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.navigationRelay.raise(DismissBottomSheets)
    }
}
