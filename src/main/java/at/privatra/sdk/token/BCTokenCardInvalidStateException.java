package at.privatra.sdk.token;

/**
 * The card is in a state that does not allow this call.
 */
public class BCTokenCardInvalidStateException extends BCTokenException {

    public BCTokenCardInvalidStateException() {
        super("The card is in a state that does not allow this call.");
    }
}
