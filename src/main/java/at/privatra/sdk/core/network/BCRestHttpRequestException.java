package at.privatra.sdk.core.network;

/**
 * A failed REST request; the error code is the HTTP status where one was received, else 0.
 */
public class BCRestHttpRequestException extends Exception {

    private final int errorCode;

    public BCRestHttpRequestException(String message) {
        this(0, message);
    }

    public BCRestHttpRequestException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
