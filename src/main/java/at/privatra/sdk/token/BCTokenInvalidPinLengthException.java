package at.privatra.sdk.token;

/**
 * The PIN must have at least 4 bytes.
 */
public class BCTokenInvalidPinLengthException extends BCTokenException {

    public BCTokenInvalidPinLengthException() {
        super("The PIN must have at least 4 bytes.");
    }
}
