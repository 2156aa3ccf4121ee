/*
 * Resets the web view error flag to false, then loads the model's current URL into the fragment's
 * web view.
 */
package at.privatra.sdk.ui.features.payment

/**
 * loads an URL inside the webview
 */
internal class LoadVasWebViewCoroutine(
    private val fragment: BCUiPaymentFragmentImpl
) {
    suspend fun load() {
        fragment.viewModel.isVasWebViewError().accept(false)
        fragment.vasWebViewFragment.load(fragment.viewModel.getVasWebViewUrl())
    }
}
