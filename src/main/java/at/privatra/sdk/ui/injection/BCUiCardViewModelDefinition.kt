/*
 * Creates a BCUiCardViewModel whose only dependency, the CardRepository, comes from the Koin
 * scope; the parameters holder is ignored.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.features.card.BCUiCardViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiCardViewModelDefinition : Function2<Scope, ParametersHolder, BCUiCardViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCUiCardViewModel {
        return BCUiCardViewModel(
            cardRepository = scope.get<CardRepository>(),
        )
    }
    /**
     * A single stateless instance is reused for every call.
     */
    companion object { val Instance = BCUiCardViewModelDefinition() }
}
