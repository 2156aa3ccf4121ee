package at.privatra.sdk.ui.features.provider

import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.models.BCUiLocationPermissionError

/**
 * Notifies the error callback when location permission is missing.
 *
 * @param onError Callback to report the error back to the client.
 */
@Suppress("Unused")
internal class LocationPermissionErrorNotifier(
    private val onError: (BCUiError) -> Unit
) : () -> Unit {

    override fun invoke() {
        // Each invocation reports the same shared permission error value, so invoking twice calls
        // onError twice.
        onError(BCUiLocationPermissionError)
    }
}
