/*
 * Sets up the PIN inside runWithProgress, which is given the progress service's visibility value
 * (possibly null). On success it posts the PIN-created event and then the wallet-generated
 * tracking event; any Exception goes to showError instead.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnWalletGenerated
import at.privatra.sdk.ui.utils.coroutines.runWithProgress
import kotlinx.coroutines.CoroutineScope

internal class SetupPinWithProgress(
    private val viewModel: BCUiPinViewModel,
    private val pinCode: ByteArray,
    private val overwrite: Boolean
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        scope.runWithProgress(viewModel.progressService?.progressVisible) {
            try {
                // overwrite is passed as forceReplacePin; if setupPin throws, neither event below
                // is posted.
                viewModel.pinRepository.setupPin(pin = pinCode, forceReplacePin = overwrite)
                viewModel.notificationRepository.post(BCUiPinViewEventOnPinCreated)
                viewModel.notificationRepository.post(BCUiTrackingEventOnWalletGenerated)
            } catch (ex: Exception) {
                viewModel.showError(ex)
            }
        }
    }
}
