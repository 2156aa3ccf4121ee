/*
 * Koin factory for OnboardingServiceImpl that combines the Android context, the notification,
 * provider and card repositories, and a ProgressService, all resolved from the calling scope.
 * Injection parameters are unused. The CardRepository is the single from coreKoinModule, so
 * resolving it here may first build that repository.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class OnboardingServiceFactory : Function2<Scope, ParametersHolder, OnboardingServiceImpl> {
    /**
     * androidContext() requires that Koin was started with a Context.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): OnboardingServiceImpl =
        OnboardingServiceImpl(
            scope.androidContext(),
            scope.get<NotificationRepository>(),
            scope.get<ProviderRepository>(),
            scope.get<CardRepository>(),
            scope.get<ProgressService>()
        )

    companion object {
        val instance = OnboardingServiceFactory()
    }
}
