package at.privatra.sdk.token;

/**
 * Exception that is thrown on token related errors.
 */
class TokenException extends Exception {

    /**
     * @param message     of the exception
     * @param cause       of the exception
     * @exclude
     */
    public TokenException(String message, Throwable cause) {
        // Keeps the cause so the underlying failure stays in the exception chain.
        super(message, cause);
    }
}
