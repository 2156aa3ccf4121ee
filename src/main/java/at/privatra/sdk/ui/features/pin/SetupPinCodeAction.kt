package at.privatra.sdk.ui.features.pin

internal class SetupPinCodeAction(
    private val viewModel: BCUiPinViewModel,
    private val pinCode: ByteArray
) : () -> Unit {
    override fun invoke() {
        // Passes useBiometrics false; SetupPinCodeImmediateAction makes the same call with true.
        viewModel.setupPinCode(pinCode, useBiometrics = false)
    }
}
