/*
 * Raises the scan navigation request through the model's view request each time it is invoked, so
 * it can serve as a callback.
 */
package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.presentation.viewservices.navigation.ScanNavigationRequest

/** raises a scan navigation request **/
internal class ScanNavigationLambda(
    private val model: BCUiPaymentViewModel
) : (()->Unit) {
    override fun invoke() {
        model.viewRequest.raise(ScanNavigationRequest)
    }
}
