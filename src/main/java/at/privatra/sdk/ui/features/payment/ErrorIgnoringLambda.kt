/*
 * Supplies one shared error callback that discards every error it receives.
 */
package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.business.models.BCUiError

/** ignores an error **/
internal object ErrorIgnoringLambda : ((BCUiError)->Unit) {
    override fun invoke(error: BCUiError) {

    }
}
