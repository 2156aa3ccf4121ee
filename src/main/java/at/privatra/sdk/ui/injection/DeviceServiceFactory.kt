/*
 * Builds the device service when Koin resolves it, taking the Android context and the user
 * repository from the resolving scope; the injection parameters are ignored.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceServiceImpl

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class DeviceServiceFactory : (Scope, ParametersHolder) -> DeviceServiceImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DeviceServiceImpl {
        // Resolution throws if either dependency has not been registered in Koin.
        return DeviceServiceImpl(
            scope.androidContext(),
            scope.get<UserRepository>(),
        )
    }

    companion object {
        val instance = DeviceServiceFactory()
    }
}
