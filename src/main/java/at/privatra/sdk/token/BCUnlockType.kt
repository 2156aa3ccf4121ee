package at.privatra.sdk.token

/**
 * How the last unlock happened; the name is sent once as pin_entry_mode with the next wallet
 * request, and Unknown sends none.
 */
enum class BCUnlockType(val unlockTypeName: String?) {
    BCUnlockTypeTouchId("touch_id"),
    BCUnlockTypePin4("pin_4"),
    BCUnlockTypePin6("pin_6"),
    BCUnlockTypePin8("pin_8"),
    BCUnlockTypeUnknown(null)
}
