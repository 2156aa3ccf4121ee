package at.privatra.sdk.ui.features.provider

import at.privatra.sdk.ui.business.models.BCUiError

/**
 * Retry action for the Camera fetch process.
 *
 * @param provider The provider instance, to be able to call the fetch function again.
 * @param onRetrySuccess Callback to report success back to the client.
 * @param onRetryError Callback to report error back to the client.
 */
@Suppress("Unused")
internal class CameraRetryAction(
    private val provider: BCUiCameraProviderImpl,
    private val onRetrySuccess: () -> Unit,
    private val onRetryError: (BCUiError) -> Unit
) : () -> Unit {

    /**
     * Passes false as the first argument on retry, and the result goes to the success and error
     * callbacks held by this action.
     */
    override fun invoke() {
        // Calling the fetchCameraBarcode function again.
        provider.fetchCameraBarcode(false, onRetrySuccess, onRetryError)
    }
}
