/*
 * Packages navigation to the account chooser as a no-argument function value that callers can hand
 * over as a callback.
 */
package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.presentation.viewservices.navigation.BluebuyNavigationRequest

/** navigate to the account chooser **/
internal class AccountChooserNavigationLambda(
    private val model: BCUiPaymentViewModel,
    private val accountName: String,
) : (()->Unit) {
    override fun invoke() {
        // The title string is resolved from the model's context on each call.
        model.viewRequest.raise(
            BluebuyNavigationRequest(
                model.context.getString(R.string.bcui_blueBuy_accountchooserview_title),
                accountName
            )
        )
    }
}
