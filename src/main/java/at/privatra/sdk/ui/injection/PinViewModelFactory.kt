/*
 * Builds the PIN view model, resolving its context and its pin, notification, card, user and
 * settings repositories from the Koin scope by type.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.pin.BCUiPinViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PinViewModelFactory {

    /**
     * Parameters are ignored. Each dependency must already be registered in this scope, or
     * scope.get() fails.
     */
    operator fun invoke(
        scope: Scope,
        @Suppress("UNUSED_PARAMETER") parameters: ParametersHolder,
    ) = BCUiPinViewModel(
        context = scope.get(),
        pinRepository = scope.get(),
        notificationRepository = scope.get(),
        cardRepository = scope.get(),
        userRepository = scope.get(),
        settingsRepository = scope.get(),
    )
}
