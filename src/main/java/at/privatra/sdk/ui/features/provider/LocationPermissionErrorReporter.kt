package at.privatra.sdk.ui.features.provider

import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.models.BCUiLocationPermissionError

/**
 * Reports when location permission is unavailable.
 *
 * @param onError Callback to report the error back to the client.
 */
@Suppress("Unused")
internal class LocationPermissionErrorReporter(
    private val onError: (BCUiError) -> Unit
) : () -> Unit {

    override fun invoke() {
        // Each invocation reports the same shared permission error value, so repeated calls repeat
        // the callback.
        onError(BCUiLocationPermissionError)
    }
}
