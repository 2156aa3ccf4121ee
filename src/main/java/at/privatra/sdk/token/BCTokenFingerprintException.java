package at.privatra.sdk.token;

/**
 * A fingerprint or biometric prompt error with the platform's error code (-1 for a failed
 * recognition).
 */
public class BCTokenFingerprintException extends BCTokenException {
    private final int code;

    public BCTokenFingerprintException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
