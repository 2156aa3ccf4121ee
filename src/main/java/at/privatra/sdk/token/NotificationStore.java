package at.privatra.sdk.token;

import org.json.JSONObject;

/**
 * What the HTTPS client, the channel and the legal repository read from and write to the SDK's
 * state. The secret-bound values throw while the SDK is locked.
 */
interface NotificationStore {

    /**
     * True once the wallet signs its requests with its client certificate.
     */
    boolean isRegistered() throws BCTokenException;

    /**
     * The id of the client certificate, the keyId of signed requests.
     */
    String getKeyId() throws BCTokenException;

    String getJwt();

    long getLastNotificationId();

    void setLastNotificationId(long notificationId) throws BCTokenException;

    void addNotification(JSONObject notification);

    /**
     * Whether the barcode was handed out to this device and not used up yet.
     */
    boolean hasToken(String barcode);

    void removeToken(String barcode);

    BCLegal getStoredLegal();

    void saveLegal(BCLegal legal);

    int getAcceptedVersion();

    void setAcceptedVersion(int version);
}
