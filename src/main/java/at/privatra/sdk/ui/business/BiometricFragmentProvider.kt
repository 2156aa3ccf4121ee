package at.privatra.sdk.ui.business

import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import com.jakewharton.rxrelay2.PublishRelay
import timber.log.Timber

/**
 * Supplies the reset callback the token SDK is initialized with, and hands its resets on to the
 * UI SDK (PinRepository.didReset).
 */
internal object BiometricFragmentProvider {
    val resets: PublishRelay<Unit> = PublishRelay.create()

    fun createResetCallback(): BCTokenManager.BCTokenResetCallback = object : BCTokenManager.BCTokenResetCallback {
        override fun onError(exception: BCTokenException) {
            Timber.e(exception)
        }

        override fun onReset() = resets.accept(Unit)

        override fun onResetInvalidKeystore() = resets.accept(Unit)
    }
}
