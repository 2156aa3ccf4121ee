package at.privatra.sdk.token;

/**
 * The SDK is locked or the unlock failed.
 */
public class BCTokenSDKLockedException extends BCTokenException {

    public BCTokenSDKLockedException() {
        super("The SDK is locked or the unlock failed.");
    }
}
