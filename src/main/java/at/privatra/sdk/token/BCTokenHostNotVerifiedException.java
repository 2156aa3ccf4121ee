package at.privatra.sdk.token;

/**
 * The SDK host is not verified.
 */
public class BCTokenHostNotVerifiedException extends BCTokenException {

    public BCTokenHostNotVerifiedException() {
        super("The SDK host is not verified.");
    }
}
