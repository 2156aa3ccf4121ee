/*
 * Thrown as a BCTokenException with a fixed message when there is no connection.
 */
package at.privatra.sdk.token;

/**
 * No network connection.
 */
public class BCTokenNoNetworkException extends BCTokenException {

    public BCTokenNoNetworkException() {
        super("No network connection.");
    }
}
