package at.privatra.sdk.ui.features.provider

import at.privatra.sdk.ui.business.models.BCUiError

/**
 * Retry action for the location fetching process.
 *
 * @param provider The provider instance, to be able to call the fetchLocation function again.
 * @param onRetrySuccess Callback to report success back to the client.
 * @param onRetryError Callback to report error back to the client.
 */
@Suppress("Unused")
internal class LocationRetryAction(
    private val provider: BCUiLocationProviderImpl,
    private val onRetrySuccess: () -> Unit,
    private val onRetryError: (BCUiError) -> Unit
) : () -> Unit {

    /**
     * Passes false as the first argument on retry, and the result goes to the success and error
     * callbacks held by this action.
     */
    override fun invoke() {
        // Calling the fetchLocation function again.
        provider.fetchLocation(false, onRetrySuccess, onRetryError)
    }
}
