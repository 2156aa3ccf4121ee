/*
 * Builds the location service from the Android context held by the Koin scope, ignoring the
 * injection parameters.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.presentation.viewservices.location.LocationServiceImpl

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class LocationServiceFactory : (Scope, ParametersHolder) -> LocationServiceImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): LocationServiceImpl {
        // Throws at resolution if Koin was started without an Android context.
        return LocationServiceImpl(scope.androidContext())
    }

    companion object {
        val instance = LocationServiceFactory()
    }
}
