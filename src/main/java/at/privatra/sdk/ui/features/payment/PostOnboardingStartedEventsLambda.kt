package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnOnboardingStarted
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnOnboarding

/** posts the onboarding event and the onboarding started tracking event **/
internal class PostOnboardingStartedEventsLambda(
    private val model: BCUiPaymentViewModel
) : (()->Unit) {
    override fun invoke() {
        // The onboarding event is posted before the tracking event.
        model.eventBus.post(BCUiVasWebViewEventOnOnboarding)
        model.eventBus.post(BCUiTrackingEventOnOnboardingStarted)
    }
}
