/*
 * Builds a MessageService from Koin parameters. The first parameter must be a Fragment, which is
 * wrapped in MessageServiceImpl; any other type throws IllegalArgumentException.
 */
package at.privatra.sdk.ui.injection

import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import at.privatra.sdk.ui.presentation.viewservices.message.MessageServiceImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MessageServiceFactory {

    operator fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ): MessageService {
        // Reading index 0 as Any leaves the type check below to decide whether the caller passed a
        // usable host.
        val fragmentParameter = parameters.elementAt<Any>(0, Any::class)
        if (fragmentParameter is Fragment) {
            return MessageServiceImpl(fragment = fragmentParameter)
        } else {
            throw IllegalArgumentException("MessageService not providable for class ${fragmentParameter.javaClass}")
        }
    }
}
