/*
 * Builds a BCUiBluebuyViewModel by resolving the Application and four repositories from the Koin
 * scope. The parameters holder is unused, so callers cannot pass per-call values. Each scope.get
 * throws if its type is not registered, so the repository definitions must be in the same graph.
 */
package at.privatra.sdk.ui.injection

import android.app.Application
import at.privatra.sdk.ui.business.bluebuy.BlueBuyRepository
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiBluebuyViewModelDefinition : Function2<Scope, ParametersHolder, BCUiBluebuyViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCUiBluebuyViewModel {
        return BCUiBluebuyViewModel(
            application = scope.get<Application>(),
            cardRepository = scope.get<CardRepository>(),
            notificationRepository = scope.get<NotificationRepository>(),
            bluebuyRepository = scope.get<BlueBuyRepository>(),
            providerRepository = scope.get<ProviderRepository>(),
        )
    }
    /**
     * Stateless, so one shared instance serves every resolution.
     */
    companion object { val Instance = BCUiBluebuyViewModelDefinition() }
}
