package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewModel
import at.privatra.sdk.ui.features.bluebuy.product.ChooseProductViewModel
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraViewModel
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewModel
import at.privatra.sdk.ui.features.card.BCUiCardViewModel
import at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel
import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerViewModel
import at.privatra.sdk.ui.features.dialog.BCUiDialogViewModel
import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewModel
import at.privatra.sdk.ui.features.legal.BCUiLegalViewModel
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewModel
import at.privatra.sdk.ui.features.pin.BCUiPinViewModel
import at.privatra.sdk.ui.features.scan.BCUiScanViewModel
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewModel
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialViewModel
import at.privatra.sdk.ui.features.tutorial.page.TutorialPageViewModel
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewViewModel
import at.privatra.sdk.ui.features.webview.BCUiWebViewViewModel
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeViewModel

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

/**
 * Applied to a Koin module to add every UI view model. Each get() is resolved only when that view
 * model is created, so a missing dependency fails at that point, not here.
 */
internal class ViewModelModule : (Module) -> Unit {

    // Each view model is registered as a factory in the root scope.
    override fun invoke(appScope: Module) {

        // The number of get() calls must match the constructor's parameters, because Koin infers
        // each type from its parameter position.
        appScope.viewModel { BCUiPrivatraViewModel(get(), get()) }
        appScope.viewModel { BCUiWebViewViewModel() }
        appScope.viewModel { BCUiVasWebViewViewModel(get()) }
        appScope.viewModel { BCUiDialogViewModel(get()) }
        appScope.viewModel { BCUiScanViewModel(get(), get(), get(), get()) }
        appScope.viewModel { BCUiSettingsViewModel(get()) }
        appScope.viewModel { BCUiTutorialViewModel(get()) }
        appScope.viewModel { TutorialPageViewModel(get()) }
        appScope.viewModel { BCUiPinViewModel(get(), get(), get()) }
        appScope.viewModel { ChooseProductViewModel(get(), get()) }
        appScope.viewModel { GenericChooserViewModel(get()) }
        appScope.viewModel { BottomSheetViewModel() }
        appScope.viewModel { CardCellViewModel() }
        appScope.viewModel { CardContainerViewModel() }
        appScope.viewModel { BCUiCardViewModel(get(), get()) }
        appScope.viewModel { BCUiPaymentViewModel(get()) }
        appScope.viewModel { BCUiBluebuyViewModel(get()) }
        appScope.viewModel { BCUiWelcomeViewModel(get()) }
        appScope.viewModel { BCUiLegalViewModel(get()) }
    }

    companion object {
        /**
         * Holds no state, so one shared instance serves every module it is applied to.
         */
        val instance = ViewModelModule()
    }
}
