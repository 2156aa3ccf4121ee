/*
 * Assembles a BCUiPaymentViewModel from seven values resolved in the Koin scope: the Application,
 * the card, notification, provider, settings and pin repositories, and the OnboardingService.
 * Nothing is taken from the parameters holder. Whether each repository is shared or newly made
 * depends on how that type is registered, not on this code.
 */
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

internal class BCUiPaymentViewModelDefinition : Function2<Scope, ParametersHolder, BCUiPaymentViewModel> {
    /**
     * Each call constructs a new view model; only its dependencies may be shared.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCUiPaymentViewModel {
        return BCUiPaymentViewModel(
            application = scope.get<Application>(),
            cardRepository = scope.get<CardRepository>(),
            notificationRepository = scope.get<NotificationRepository>(),
            providerRepository = scope.get<ProviderRepository>(),
            settingsRepository = scope.get<SettingsRepository>(),
            pinRepository = scope.get<PinRepository>(),
            onboardingService = scope.get<OnboardingService>(),
        )
    }
    companion object { val Instance = BCUiPaymentViewModelDefinition() }
}
