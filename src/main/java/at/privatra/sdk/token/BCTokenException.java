package at.privatra.sdk.token;

/**
 * Base class of every error the token SDK reports.
 */
public class BCTokenException extends Exception {

    public BCTokenException(String message) {
        super(message);
    }

    public BCTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
