package at.privatra.sdk.token;

/**
 * Where the fingerprint manager keeps the encrypted secret and its IV.
 */
interface TokenStorage {
    byte[] getFingerprint();

    void putFingerprint(byte[] fingerprintPin);

    byte[] getFingerprintIv();

    void putFingerprintIv(byte[] fingerprintIv);

    boolean isFingerprintActive();

    void setFingerprintActive(boolean active);

    void clearFingerprint();
}
