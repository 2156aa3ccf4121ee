package at.privatra.sdk.ui.features.provider

import android.location.Location

import at.privatra.sdk.ui.business.models.BCUiError

/**
 * Coroutine that retrieves the device location and reports it back.
 */
@Suppress("Unused")
internal class LocationFetchCoroutine(
    private val provider: BCUiLocationProviderImpl,
    private val onLocation: (Location) -> Unit,
    private val onError: (BCUiError) -> Unit
) {

    /**
     * Gets the location of the device and reports it back.
     */
    suspend fun fetch() {
        val locationService = provider.locationService
        val location = locationService.getLocation()
        // A null location is not reported as an error here. Instead the provider's update request
        // receives both callbacks and decides which one fires.
        if (location != null) {
            // A location is available, so report it back to the client.
            onLocation(location)
        } else {
            // No location is available, so let the provider request one instead.
            provider.requestLocationUpdate(onLocation, onError)
        }
    }
}
