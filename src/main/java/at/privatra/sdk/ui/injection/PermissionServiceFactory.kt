/*
 * Creates a PermissionService for Koin. It takes the first injection parameter and, when that
 * parameter is a Fragment, wraps it in PermissionServiceImpl.
 */
package at.privatra.sdk.ui.injection

import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionServiceImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PermissionServiceFactory {

    operator fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ): PermissionService {
        val fragmentParameter = parameters.elementAt<Any>(0, Any::class)
        if (fragmentParameter is Fragment) {
            return PermissionServiceImpl(
                fragment = fragmentParameter,
            )
        } else {
            // A non-Fragment at index 0, such as an Activity, is rejected here. The message names
            // its runtime class so the caller can see what was passed.
            throw IllegalArgumentException("PermissionService not providable for class ${fragmentParameter.javaClass}")
        }
    }
}
