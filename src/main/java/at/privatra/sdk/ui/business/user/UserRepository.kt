/*
 * Maps the user's choices onto keys in the given SharedPreferences, reading on every get and
 * writing on every set.
 */
package at.privatra.sdk.ui.business.user

import android.content.SharedPreferences
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode

/**
 * The user's settings, kept in the SDK's shared preferences.
 */
internal interface UserRepository {
    var pinHandlingMode: BCUiPinHandlingMode
    var canPlaySound: Boolean
    var useBiometrics: Boolean
    var canVibrate: Boolean

    fun getPinVerificationEnabled(): Boolean
}

internal class UserRepositoryImpl(private val sharedPreferences: SharedPreferences) : UserRepository {
    /**
     * A missing key gives VERIFY; a stored string that names no constant makes valueOf throw
     * IllegalArgumentException.
     */
    override var pinHandlingMode: BCUiPinHandlingMode
        get() = BCUiPinHandlingMode.valueOf(
            sharedPreferences.getString(PIN_HANDLING_MODE, null) ?: BCUiPinHandlingMode.VERIFY.name)
        set(value) = sharedPreferences.edit().putString(PIN_HANDLING_MODE, value.name).apply()

    /**
     * Defaults when unset: sound and vibration on, biometrics off. apply updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    override var canPlaySound: Boolean
        get() = sharedPreferences.getBoolean(PLAY_SOUND, true)
        set(value) = sharedPreferences.edit().putBoolean(PLAY_SOUND, value).apply()

    override var useBiometrics: Boolean
        get() = sharedPreferences.getBoolean(USE_BIOMETRICS, false)
        set(value) = sharedPreferences.edit().putBoolean(USE_BIOMETRICS, value).apply()

    override var canVibrate: Boolean
        get() = sharedPreferences.getBoolean(VIBRATE, true)
        set(value) = sharedPreferences.edit().putBoolean(VIBRATE, value).apply()

    /**
     * True for VERIFY, including when nothing was stored.
     */
    override fun getPinVerificationEnabled(): Boolean = pinHandlingMode == BCUiPinHandlingMode.VERIFY

    private companion object {
        const val PIN_HANDLING_MODE = "PIN_HANDLING_MODE"
        const val PLAY_SOUND = "PLAY_SOUND"
        const val USE_BIOMETRICS = "USE_BIOMETRICS"
        const val VIBRATE = "VIBRATE"
    }
}
