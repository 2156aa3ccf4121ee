package at.privatra.sdk.token;

/**
 * The SDK failed internally or the server rejected the request.
 */
public class BCTokenInternalException extends BCTokenException {

    public BCTokenInternalException() {
        super("The SDK failed internally or the server rejected the request.");
    }
}
