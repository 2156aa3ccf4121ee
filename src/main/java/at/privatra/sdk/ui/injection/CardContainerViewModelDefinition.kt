/*
 * Builds a CardContainerViewModel from the CardRepository and NotificationRepository resolved in
 * the Koin scope. It leaves out the Application that CardCellViewModelDefinition passes, and it
 * ignores parameters.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class CardContainerViewModelDefinition : Function2<Scope, ParametersHolder, CardContainerViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): CardContainerViewModel {
        return CardContainerViewModel(
            cardRepository = scope.get<CardRepository>(),
            notificationRepository = scope.get<NotificationRepository>(),
        )
    }
    /**
     * One stateless instance covers every call.
     */
    companion object { val Instance = CardContainerViewModelDefinition() }
}
