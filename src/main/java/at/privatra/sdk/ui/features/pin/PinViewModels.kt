package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.models.PinViewConfig
import io.reactivex.Observable
import io.reactivex.subjects.UnicastSubject

/**
 * The PIN pad shown on the PIN screen: the pin the user entered, and the settings button. Each is
 * held until the view model has bound it, which happens on another thread, so no entry is lost.
 */
internal sealed class PinViewModel(val enableTransparentBackground: Boolean) {
    private val successRelay = UnicastSubject.create<ByteArray>()
    private val settingsRelay = UnicastSubject.create<Unit>()

    val success: Observable<ByteArray> = successRelay
    val onSettingsButtonClicked: Observable<Unit> = settingsRelay

    abstract val pinLength: Int

    fun enter(pin: ByteArray) = successRelay.onNext(pin)

    fun clickSettings() = settingsRelay.onNext(Unit)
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
