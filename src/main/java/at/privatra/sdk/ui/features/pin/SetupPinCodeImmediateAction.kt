package at.privatra.sdk.ui.features.pin

internal class SetupPinCodeImmediateAction(
    private val viewModel: BCUiPinViewModel,
    private val pinCode: ByteArray
) : () -> Unit {
    override fun invoke() {
        // Passes useBiometrics true; SetupPinCodeAction makes the same call with false.
        viewModel.setupPinCode(pinCode, useBiometrics = true)
    }
}
