package at.privatra.sdk.ui.features.payment

/** forwards the callback to the view model **/
internal class ModelActionLambda(
    private val model: BCUiPaymentViewModel
) : (()->Unit) {
    override fun invoke() {
        model.handleAction()
    }
}
