/*
 * Supplies a StatusBarColorManager bound to an activity. It accepts either a FragmentActivity or a
 * Fragment as the first Koin parameter. A Fragment is mapped to its host activity, and any other
 * type throws.
 */
package at.privatra.sdk.ui.injection

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object StatusBarColorManagerFactory {

    operator fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ): StatusBarColorManager {
        val hostParameter = parameters.elementAt<Any>(0, Any::class)
        if (hostParameter is FragmentActivity) {
            return StatusBarColorManager(
                activity = hostParameter,
            )
        } else if (hostParameter is Fragment) {
            // requireActivity throws IllegalStateException when the fragment is not attached, so
            // this must be resolved after attachment.
            return StatusBarColorManager(
                activity = hostParameter.requireActivity(),
            )
        } else {
            throw IllegalArgumentException("StatusBarManager not providable for class ${hostParameter.javaClass}")
        }
    }
}
