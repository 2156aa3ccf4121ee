/*
 * Package-private checked exception carrying a message and optionally a cause.
 */
package at.privatra.sdk.token;

class SigningException extends Exception {

    SigningException(String message) {
        super(message);
    }

    SigningException(String message, Throwable cause) {
        super(message, cause);
    }
}
