/*
 * Answers the newest cached fix among the enabled location providers, or null when fine location
 * is not granted or no provider has a fix.
 */
package at.privatra.sdk.ui.presentation.viewservices.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat

/**
 * The device's last known location, when the user granted the permission.
 */
internal interface LocationService {
    suspend fun getLocation(): Location?
}

internal class LocationServiceImpl(private val context: Context) : LocationService {
    override suspend fun getLocation(): Location? {
        // Only ACCESS_FINE_LOCATION is checked, so a grant of coarse location alone still yields
        // null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Providers without a cached fix drop out, and the largest timestamp wins: gps at time
        // 1000 and network at time 2000 gives the network fix.
        return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }
}
