package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnOnboarding

/** posts an event. **/
internal class PostOnboardingEventAction(
    private val model: BCUiPaymentViewModel
) : (()->Unit) {
    override fun invoke() {
        model.eventBus.post(BCUiVasWebViewEventOnOnboarding)
    }
}
