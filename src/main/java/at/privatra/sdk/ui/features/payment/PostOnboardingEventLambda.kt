/*
 * Posts one onboarding web view event to the model's event bus each time it is invoked.
 */
package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnOnboarding

/** posts an event. **/
internal class PostOnboardingEventLambda(
    private val model: BCUiPaymentViewModel
) : (()->Unit) {
    override fun invoke() {
        model.eventBus.post(BCUiVasWebViewEventOnOnboarding)
    }
}
