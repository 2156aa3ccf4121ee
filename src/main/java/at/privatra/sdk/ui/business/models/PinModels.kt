package at.privatra.sdk.ui.business.models

import androidx.fragment.app.Fragment

/**
 * Number of digits of the wallet PIN.
 */
class PinLength private constructor(val length: Int) {
    companion object {
        fun initialize(length: Int) = PinLength(length)
    }
}

class PinViewConfig(val pinLength: PinLength, val biometricsEnabled: Boolean, val maxUnlockAttempts: Int)

/**
 * A bottom sheet with a title and the fragment shown in it.
 */
class BottomSheetModel(val title: String) {
    var content: Fragment? = null
}
