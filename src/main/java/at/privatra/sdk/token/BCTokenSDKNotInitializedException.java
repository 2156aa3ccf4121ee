package at.privatra.sdk.token;

/**
 * The SDK is not initialized: call BCTokenManager.Instance.init first.
 */
public class BCTokenSDKNotInitializedException extends BCTokenException {

    public BCTokenSDKNotInitializedException() {
        super("The SDK is not initialized: call BCTokenManager.Instance.init first.");
    }
}
