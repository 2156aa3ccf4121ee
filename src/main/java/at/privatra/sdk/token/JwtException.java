/*
 * Checked exception for JWT handling, with or without a cause.
 */
package at.privatra.sdk.token;

class JwtException extends Exception {

    JwtException(String message) {
        super(message);
    }

    JwtException(String message, Throwable cause) {
        super(message, cause);
    }
}
