/*
 * Checks the entered PIN with the repository while progress is shown, passing the change-PIN and
 * biometrics flags. A false result does nothing here. On success in change mode the PIN is kept
 * and the view switches to setup; otherwise the kept PIN is cleared and a verified event is
 * posted.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.utils.coroutines.runWithProgress
import kotlinx.coroutines.CoroutineScope

internal class UnlockPinWithProgress(
    private val viewModel: BCUiPinViewModel,
    private val pinCode: ByteArray
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        scope.runWithProgress(viewModel.progressService?.progressVisible) {
            val pinUnlocked = viewModel.pinRepository.unlock(
                pinCode,
                viewModel.changingPin,
                viewModel.biometricsEnabled
            )

            if (pinUnlocked) {
                if (viewModel.changingPin) {
                    //Remember entered PIN during PIN change mode
                    viewModel.verifiedOldPin = pinCode

                    // verifiedOldPin is set before the switch, so it is already in place when the
                    // setup model takes over.
                    viewModel.pinViewModel.accept(viewModel.pinSetupViewModel)
                } else {
                    viewModel.verifiedOldPin = null

                    viewModel.notificationRepository.post(BCUiPinViewEventOnPinVerified)
                }
            }
        }
    }
}
