package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.presentation.viewservices.navigation.BluebuyNavigationRequest

/** navigate to the account chooser **/
internal class AccountChooserNavigationAltLambda(
    private val model: BCUiPaymentViewModel,
    private val accountName: String,
) : (()->Unit) {
    override fun invoke() {
        model.viewRequest.raise(
            BluebuyNavigationRequest(
                model.context.getString(R.string.bcui_blueBuy_accountchooserview_title),
                accountName
            )
        )
    }
}
