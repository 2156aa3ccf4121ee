package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.business.models.BCUiError

/** ignores an error **/
internal object ErrorIgnoringAltLambda : ((BCUiError)->Unit) {
    override fun invoke(error: BCUiError) {

    }
}
