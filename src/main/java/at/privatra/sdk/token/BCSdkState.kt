package at.privatra.sdk.token

/**
 * The lifecycle state of the SDK: new until a wallet is registered, then registered until a reset.
 */
enum class BCSdkState {
    SDK_NEW,
    SDK_REGISTERED
}
