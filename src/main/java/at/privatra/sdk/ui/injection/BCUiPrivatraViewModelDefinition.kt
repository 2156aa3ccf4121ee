/*
 * Wires up BCUiPrivatraViewModel, which has the most dependencies of any definition here. It takes
 * ten values resolved in the Koin scope: the Application, four repositories, the settings and card
 * providers, and the onboarding, pin and lifecycle services. The parameters holder is ignored.
 */
package at.privatra.sdk.ui.injection

import android.app.Application
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraViewModel
import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.features.provider.BCUiSettingsProvider
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingService
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiPrivatraViewModelDefinition : Function2<Scope, ParametersHolder, BCUiPrivatraViewModel> {
    /**
     * PinRepositoryImplDefinition also requests LifecycleObserver. If Koin registers it as a
     * single, both share one observer; if it is a factory, each gets its own.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCUiPrivatraViewModel {
        return BCUiPrivatraViewModel(
            application = scope.get<Application>(),
            cardRepository = scope.get<CardRepository>(),
            notificationRepository = scope.get<NotificationRepository>(),
            settingsRepository = scope.get<SettingsRepository>(),
            pinRepository = scope.get<PinRepository>(),
            bcUiSettingsProvider = scope.get<BCUiSettingsProvider>(),
            cardProvider = scope.get<BCUiCardProvider>(),
            onboardingService = scope.get<OnboardingService>(),
            pinService = scope.get<PinService>(),
            lifecycleObserver = scope.get<LifecycleObserver>(),
        )
    }
    /**
     * Stateless, so one shared instance serves all resolutions.
     */
    companion object { val Instance = BCUiPrivatraViewModelDefinition() }
}
