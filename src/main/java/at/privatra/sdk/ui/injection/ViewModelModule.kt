/*
 * Adds the view model definitions of the UI features to a Koin module. The class is itself a
 * function over Module, so applying its shared instance to a module performs every registration in
 * one call. Each registration leaves construction to a separate builder and passes the resolving
 * scope and the injection parameters through unchanged. The module only gains definitions here;
 * nothing is created until a view model is requested.
 */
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
 * Because it implements (Module) -> Unit, a caller applies it to a module it owns. The call only
 * mutates that module and returns nothing.
 */
internal class ViewModelModule : (Module) -> Unit {

    // Each view model is registered as a factory in the root scope.
    override fun invoke(appScope: Module) {

        // Each view model is built by its definition, which resolves the constructor's parameters
        // by type.
        appScope.viewModel { BCUiPrivatraViewModelDefinition.Instance(this, it) }
        // Inside each lambda, this is the Koin scope the view model is resolved in and it holds
        // the parameters given at the injection site. Both are forwarded as they are, so each
        // builder decides what it reads.
        appScope.viewModel { BCUiWebViewViewModelDefinition.Instance(this, it) }
        appScope.viewModel { BCUiVasWebViewViewModelFactory.instance(this, it) }
        appScope.viewModel { BCUiDialogViewModelFactory.instance(this, it) }
        appScope.viewModel { BCUiScanViewModelFactory.instance(this, it) }
        appScope.viewModel { BCUiSettingsViewModelFactory.instance(this, it) }
        // These three are called by name rather than through a companion member. They still
        // receive the same scope and parameters pair.
        appScope.viewModel { TutorialViewModelFactory(this, it) }
        appScope.viewModel { TutorialPageViewModelFactory(this, it) }
        appScope.viewModel { PinViewModelFactory(this, it) }
        appScope.viewModel { ChooseProductViewModelDefinition.instance(this, it) }
        appScope.viewModel { GenericChooserViewModelDefinition.instance(this, it) }
        appScope.viewModel { BottomSheetViewModelDefinition.instance(this, it) }
        appScope.viewModel { CardCellViewModelDefinition.Instance(this, it) }
        appScope.viewModel { CardContainerViewModelDefinition.Instance(this, it) }
        appScope.viewModel { BCUiCardViewModelDefinition.Instance(this, it) }
        appScope.viewModel { BCUiPaymentViewModelDefinition.Instance(this, it) }
        appScope.viewModel { BCUiBluebuyViewModelDefinition.Instance(this, it) }
        appScope.viewModel { BCUiWelcomeViewModelDefinition.Instance(this, it) }
        appScope.viewModel { BCUiLegalViewModelDefinition.Instance(this, it) }
    }

    companion object {
        /**
         * The instance holds no state. Applying it to several modules repeats the same
         * registrations on each of them.
         */
        val instance = ViewModelModule()
    }
}
