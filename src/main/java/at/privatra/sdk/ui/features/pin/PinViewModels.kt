package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.models.PinViewConfig
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

/**
 * The PIN pad shown on the PIN screen: the pin the user entered, and the settings button.
 */
internal sealed class PinViewModel(val enableTransparentBackground: Boolean) {
    private val successRelay = PublishRelay.create<ByteArray>()
    private val settingsRelay = PublishRelay.create<Unit>()

    val success: Observable<ByteArray> = successRelay
    val onSettingsButtonClicked: Observable<Unit> = settingsRelay

    abstract val pinLength: Int

    fun enter(pin: ByteArray) = successRelay.accept(pin)

    fun clickSettings() = settingsRelay.accept(Unit)
}

/** A new PIN is chosen. */
internal class PinSetupViewModel(val showPinInfoButton: Boolean, enableTransparentBackground: Boolean) :
    PinViewModel(enableTransparentBackground) {
    override val pinLength = SETUP_PIN_LENGTH

    private companion object {
        const val SETUP_PIN_LENGTH = 6
    }
}

/** The wallet's PIN is entered to unlock it. */
internal class PinVerifyViewModel(val config: PinViewConfig, enableTransparentBackground: Boolean) :
    PinViewModel(enableTransparentBackground) {
    override val pinLength = config.pinLength.length
}

/**
 * Events of the PIN screen, posted on the SDK's event bus.
 */
sealed class BCUiPinViewEvent

object BCUiPinViewEventOnBiometrics : BCUiPinViewEvent()

object BCUiPinViewEventOnPinChanged : BCUiPinViewEvent()

object BCUiPinViewEventOnPinCreated : BCUiPinViewEvent()

object BCUiPinViewEventOnPinVerified : BCUiPinViewEvent()

object BCUiPinViewEventOnPinVerifiedWithBiometrics : BCUiPinViewEvent()

object BCUiPinViewEventOnSettings : BCUiPinViewEvent()
