/*
 * Creates a CardCellViewModel from the Application plus the card and notification repositories
 * resolved in the Koin scope. Parameters are ignored, so nothing at construction time tells one
 * created cell view model apart from another.
 */
package at.privatra.sdk.ui.injection

import android.app.Application
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class CardCellViewModelDefinition : Function2<Scope, ParametersHolder, CardCellViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): CardCellViewModel {
        return CardCellViewModel(
            application = scope.get<Application>(),
            cardRepository = scope.get<CardRepository>(),
            notificationRepository = scope.get<NotificationRepository>(),
        )
    }
    companion object {
        /**
         * Stateless, so one shared instance serves every call.
         */
        val Instance = CardCellViewModelDefinition()
    }
}
