/*
 * Loads the card menu, turns it into settings entries and raises one navigation request. With
 * entries, a titled bottom sheet hosts the settings fragment; with none, a bottom-sheet dialog
 * shows the network error model, and confirming it dismisses the bottom sheets.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiNetworkError
import at.privatra.sdk.ui.business.models.BottomSheetModel
import at.privatra.sdk.ui.features.settings.BCUiSettingsFragment
import at.privatra.sdk.ui.presentation.extensions.isNullOrEmpty
import at.privatra.sdk.ui.presentation.extensions.toDialogModel
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetDialogNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.DismissBottomSheets

internal class ShowCardSettingsAction(private val viewModel: BCUiPinViewModel) {

    suspend operator fun invoke() {
        val menu = viewModel.cardRepository.getCardMenu()
        val createSettings = viewModel.cardRepository.createSettings(menu)

        // A null or empty settings result is handled as a network error, so no empty settings
        // sheet is ever shown.
        if (!createSettings.isNullOrEmpty()) {
            val sheetModel = BottomSheetModel(
                title = viewModel.application.getString(R.string.bcui_settings_title)
            )
            // The fragment is set as content after the model is built; the sheet and the error
            // dialog share the same title string resource.
            sheetModel.content = BCUiSettingsFragment.createInstance(menu = createSettings)
            viewModel.navigationRequestImpl.raise(BottomSheetNavigationRequest(sheetModel))
        } else {
            viewModel.navigationRequestImpl.raise(
                BottomSheetDialogNavigationRequest(
                    title = viewModel.application.getString(R.string.bcui_settings_title),
                    model = BCUiNetworkError.toDialogModel(application = viewModel.application,
                        onConfirm = { viewModel.navigationRequestImpl.raise(DismissBottomSheets) })
                )
            )
        }
    }
}
