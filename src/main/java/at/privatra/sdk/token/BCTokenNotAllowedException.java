package at.privatra.sdk.token;

/**
 * The call is not allowed in the current state of the SDK.
 */
public class BCTokenNotAllowedException extends BCTokenException {

    public BCTokenNotAllowedException() {
        super("The call is not allowed in the current state of the SDK.");
    }
}
