/*
 * Exposes the token SDK's PIN and biometric functions as suspending calls and plain getters for
 * the PIN screens. Getters read the token SDK's current state on every call, with the user's
 * stored biometric choice added. Resets reach subscribers through BiometricFragmentProvider's
 * relay, which the token SDK's reset callback feeds. setupPin registers the wallet and can first
 * reset an existing registration. unlockWithBiometrics adapts the fingerprint callback to a
 * coroutine that resumes at most once.
 */
package at.privatra.sdk.ui.business.pin

import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.token.BCBiometricPromptInfo
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenFingerprintException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.BiometricFragmentProvider
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.utils.coroutines.awaitCallback
import io.reactivex.Observable
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The wallet's PIN: setup (registers the wallet), unlock, change, biometrics, lock state.
 */
internal interface PinRepository {
    val didReset: Observable<Unit>

    fun isLocked(): Observable<Boolean>
    fun getSdkState(): BCSdkState
    fun getUseBiometrics(): Boolean
    fun getPinLength(): Int
    fun getNumberOfMaxUnlockAttempts(): Int
    fun isBiometricsAvailable(): Boolean
    suspend fun setupPin(pin: ByteArray, useBiometrics: Boolean = false, forceReplacePin: Boolean = false): Boolean
    suspend fun unlock(pin: ByteArray, changingPin: Boolean = false, biometricsEnabled: Boolean = false): Boolean
    suspend fun changePin(oldPin: ByteArray, newPin: ByteArray): Boolean
    suspend fun unlockWithBiometrics(activity: FragmentActivity): Boolean
}

internal class PinRepositoryImpl(
    private val bcTokenManager: BCTokenManager,
    private val settingsRepository: SettingsRepository,
    private val userRepository: UserRepository,
    private val lifecycleObserver: LifecycleObserver,
    private val notificationRepository: NotificationRepository
) : PinRepository {
    /**
     * Emits on both a normal reset and an invalid-keystore reset, since the provider's callback
     * feeds the same relay from both.
     */
    override val didReset: Observable<Unit> = BiometricFragmentProvider.resets

    /**
     * fromCallable reads the flag when subscribed, so each subscriber gets the state of that
     * moment rather than a live stream.
     */
    override fun isLocked(): Observable<Boolean> = Observable.fromCallable { !bcTokenManager.isUnlocked }

    override fun getSdkState(): BCSdkState = bcTokenManager.state

    /**
     * True only when the user chose biometrics and the device currently offers them; either alone
     * gives false.
     */
    override fun getUseBiometrics(): Boolean = userRepository.useBiometrics && isBiometricsAvailable()

    override fun getPinLength(): Int = bcTokenManager.pinLength

    override fun getNumberOfMaxUnlockAttempts(): Int = bcTokenManager.numOfMaxUnlockAttempts

    override fun isBiometricsAvailable(): Boolean = bcTokenManager.isFingerprintAvailable

    /**
     * The token SDK takes the SDK host in the place of the user id when it registers the wallet.
     */
    override suspend fun setupPin(pin: ByteArray, useBiometrics: Boolean, forceReplacePin: Boolean): Boolean {
        // With forceReplacePin, an SDK already in SDK_REGISTERED is reset first. In any other
        // state, or without the flag, setupPin goes straight to the token SDK.
        if (forceReplacePin && bcTokenManager.state == BCSdkState.SDK_REGISTERED) {
            bcTokenManager.resetWithoutNotification()
        }
        return awaitCallback {
            bcTokenManager.setupPin(pin, settingsRepository.config.sdkHost, useBiometrics, it)
        }
    }

    override suspend fun unlock(pin: ByteArray, changingPin: Boolean, biometricsEnabled: Boolean): Boolean =
        awaitCallback { bcTokenManager.unlockWithPin(pin, biometricsEnabled, it) }

    override suspend fun changePin(oldPin: ByteArray, newPin: ByteArray): Boolean =
        awaitCallback { bcTokenManager.changePin(oldPin, newPin, false, it) }

    override suspend fun unlockWithBiometrics(activity: FragmentActivity): Boolean =
        suspendCancellableCoroutine { continuation ->
            val promptInfo = BCBiometricPromptInfo(
                activity.getString(R.string.bcui_pinview_dialog_biometrics_title), null, null,
                activity.getString(R.string.bcui_button_cancel))
            // Authentication errors, failed attempts and unlock errors all end the wait with an
            // exception, so a single rejected fingerprint fails the call.
            bcTokenManager.unlockWithBiometric(activity, promptInfo, object : BCTokenManager.BCTokenFingerprintCallback {
                override fun onAuthenticationError(exception: BCTokenFingerprintException) = fail(exception)
                override fun onAuthenticationFailed(exception: BCTokenFingerprintException) = fail(exception)
                // A successful prompt alone resumes nothing; the result comes through
                // onUnlockResult.
                override fun onAuthenticationSucceeded() {}
                override fun onUnlockError(exception: BCTokenException) = fail(exception)
                override fun onUnlockResult(result: Boolean) {
                    // The isActive check keeps a second callback, or one arriving after
                    // cancellation, from resuming the continuation again, which would throw.
                    if (continuation.isActive) continuation.resume(result)
                }

                private fun fail(exception: Exception) {
                    if (continuation.isActive) continuation.resumeWithException(exception)
                }
            })
        }
}
