package at.privatra.sdk.ui.injection

import android.app.Application
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewModel
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Needs seven bindings, including OnboardingService and PinRepository. If any one is unregistered,
 * scope.get throws and the view model cannot be created. Parameters are ignored.
 */
internal class BCUiPaymentViewModelDefinition : Function2<Scope, ParametersHolder, BCUiPaymentViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCUiPaymentViewModel {
        return BCUiPaymentViewModel(
            application = scope.get(Application::class, null, null),
            cardRepository = scope.get(CardRepository::class, null, null),
            notificationRepository = scope.get(NotificationRepository::class, null, null),
            providerRepository = scope.get(ProviderRepository::class, null, null),
            settingsRepository = scope.get(SettingsRepository::class, null, null),
            pinRepository = scope.get(PinRepository::class, null, null),
            onboardingService = scope.get(OnboardingService::class, null, null),
        )
    }
    /**
     * The definition holds no state, so one shared instance serves every registration.
     */
    companion object { val Instance = BCUiPaymentViewModelDefinition() }
}
