package at.privatra.sdk.token;

/**
 * The card is unknown.
 */
public class BCTokenNoCardException extends BCTokenException {

    public BCTokenNoCardException() {
        super("The card is unknown.");
    }
}
