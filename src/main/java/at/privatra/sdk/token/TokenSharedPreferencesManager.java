/*
 * Keeps SDK token state in a private SharedPreferences file through an EncryptedPreferences
 * wrapper, shared as a lazily created singleton. Values fall into two groups: plain ones that use
 * the storage's ordinary accessors, and secure ones that need the PIN bytes on every call. The
 * constructor chooses between a legacy and a newer security mode by checking whether a state value
 * can be read in the legacy mode, and migrateSecurity later moves the listed keys to the newer
 * mode once a PIN is available. Most setters log a failed write and return normally, and the
 * getters fall back to fixed defaults.
 */
package at.privatra.sdk.token;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the persistent storage of token-related values in shared preferences.
 */
class TokenSharedPreferencesManager implements TokenStorage {

    /**
     * The singleton; getInstance replaces it whenever it is null or not flagged as initialized.
     */
    private static TokenSharedPreferencesManager instance;

    /**
     * Name of the preferences file; the raw SharedPreferences and both encrypted views all open
     * this same file.
     */
    private static final String NAME = "at.privatra.sdk.token.BCTokenSharedPreferences";
    private static final String KEY_SDK_HOST = "KEY_SDK_HOST";
    private static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";
    private static final String KEY_JWT_TOKEN = "KEY_JWT_TOKEN";
    private static final String KEY_CERT_UUID = "KEY_CERT_UUID";
    private static final String KEY_SALT = "KEY_SALT";
    private static final String KEY_STATE = "KEY_STATE";
    private static final String KEY_NUM_OF_FAILED_UNLOCKS = "KEY_NUM_OF_FAILED_UNLOCKS";
    private static final String KEY_PRIVATRA_ID = "KEY_PRIVATRA_ID";
    private static final String KEY_ACTIVE_USER_ID = "KEY_ACTIVE_USER_ID";
    private static final String KEY_PIN_LENGTH = "KEY_PIN_LENGTH";
    private static final String KEY_FINGERPRINT = "KEY_FINGERPRINT";
    private static final String KEY_FINGERPRINT_ACTIVE = "KEY_FINGERPRINT_ACTIVE";
    private static final String KEY_FINGERPRINT_IV = "KEY_FINGERPRINT_IV";
    private static final String KEY_CARDS = "KEY_CARDS";
    private static final String KEY_ACCOUNTS = "KEY_ACCOUNTS";
    /**
     * From here several key strings start with a space. The space is part of the stored key name,
     * so changing it would make values already saved under it unreachable.
     */
    private static final String KEY_CARD_POS = " KEY_CARD_POS";
    private static final String KEY_PORTAL_URL = " KEY_PORTAL_URL";
    private static final String KEY_NEW_CARD_URL = " KEY_NEW_CARD_URL";
    private static final String KEY_BOTTOM_SHEET_WEB_VIEW_URL = " KEY_BOTTOM_SHEET_WEB_VIEW_URL";
    private static final String KEY_SHOW_DEFAULT_CARD = " KEY_SHOW_DEFAULT_CARD";
    private static final String KEY_SHOW_CARD_SETTINGS = " KEY_SHOW_CARD_SETTINGS";
    private static final String KEY_UI_SDK_CONFIG = " KEY_UI_SDK_CONFIG";
    private static final String KEY_HAS_ONBOARDED_CARDS = "KEY_HAS_ONBOARDED_CARDS";
    private static final String KEY_ENABLE_EXTENDED_CUSTOM_TEXT_PROVIDER = "ENABLE_EXTENDED_CUSTOM_TEXT_PROVIDER";
    private static final String KEY_LOYALTY_NOTIFICATION = "LOYALTY_NOTIFICATION";
    private static final String KEY_USE_HEADER_SIGNATURE = "KEY_USE_HEADER_SIGNATURE";
    private static final String KEY_NOTIFICATION_ID = "KEY_NOTIFICATION_ID";
    private static final String KEY_LEGAL = "KEY_LEGAL";
    private static final String KEY_ACCEPTED_LEGAL_VERSION = "KEY_ACCEPTED_LEGAL_VERSION";

    /**
     * Set once in the constructor to one of the two encrypted views, and used by every accessor
     * below.
     */
    private EncryptedPreferences storage;
    /**
     * The mode of the view chosen in storage; migrateSecurity switches it to the newer mode after
     * a successful migration.
     */
    private BCSecurityMode securityMode;
    /**
     * Becomes true only at the end of the constructor, so a partly built instance is never treated
     * as ready by getInstance.
     */
    private boolean initialized;

    /**
     * Keys handed to changeSecret and migrateSecurity. They are the keys used through the plain
     * accessors, except the loyalty notification; the keys used through the PIN-taking accessors
     * are not listed. A new plain key has to be added here to take part in those two operations.
     */
    private static final String[] keys = {KEY_DEVICE_ID, KEY_STATE, KEY_NUM_OF_FAILED_UNLOCKS, KEY_PRIVATRA_ID, KEY_ACTIVE_USER_ID,
            KEY_PIN_LENGTH, KEY_FINGERPRINT, KEY_FINGERPRINT_ACTIVE, KEY_FINGERPRINT_IV, KEY_CARD_POS,
            KEY_PORTAL_URL, KEY_NEW_CARD_URL, KEY_BOTTOM_SHEET_WEB_VIEW_URL, KEY_SHOW_DEFAULT_CARD,
            KEY_SHOW_CARD_SETTINGS, KEY_UI_SDK_CONFIG, KEY_HAS_ONBOARDED_CARDS, KEY_ENABLE_EXTENDED_CUSTOM_TEXT_PROVIDER,
            KEY_LEGAL, KEY_ACCEPTED_LEGAL_VERSION};

    /**
     * Builds two encrypted views over the same file, one for each security mode, and keeps the one
     * matching the data already stored.
     */
    private TokenSharedPreferencesManager(Context context, SdkConfig sdkConfig, BCRandomMode randomMode) throws StorageException {
        SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);

        // If the raw file has no entry named KEY_STATE, everything in it is cleared before the
        // encrypted views are created.
        if (!sp.contains(KEY_STATE)) {
            sp.edit().clear().apply();
        }
        BCSecurityMode newMode = BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING;
        EncryptedPreferences newEncryptedPreferences = new EncryptedPreferences(context, NAME, sdkConfig, newMode, randomMode);
        BCSecurityMode legacyMode = BCSecurityMode.RSA_ECB_PKCS1PADDING_AND_AES_EBC_PKCS7PADDING;
        EncryptedPreferences legacyPreferences = new EncryptedPreferences(context, NAME, sdkConfig, legacyMode, randomMode);
        // The sentinel comes back only when the legacy view yields no state value. In that case
        // the newer mode is used, as on a fresh install. Otherwise legacy data exists, and the
        // legacy view stays in use until migrateSecurity succeeds.
        if (legacyPreferences.getString(KEY_STATE, "default_value").equals("default_value")) {
            storage = newEncryptedPreferences;
            securityMode = newMode;
        } else {
            storage = legacyPreferences;
            securityMode = legacyMode;
        }

        initialized = true;
    }

    /**
     * Init the singleton instance.
     *
     * @param context application context
     * @return token shared preferences manager
     */
    protected static TokenSharedPreferencesManager getInstance(Context context, SdkConfig sdkConfig, BCRandomMode randomMode) throws StorageException {
        // A later call with a different context, config or random mode returns the existing
        // instance and ignores the new arguments.
        if (instance == null || !instance.initialized) {
            instance = new TokenSharedPreferencesManager(context, sdkConfig, randomMode);
        }

        return instance;
    }

    /**
     * Puts the salt to persistent storage.
     *
     * @param salt salt
     */
    protected void putSalt(byte[] pin, byte[] salt) {
        // The salt is written with the PIN-taking accessor, and getSalt reads it back with a PIN
        // as well. A failed write is only logged, so the caller cannot tell it from success.
        try {
            this.storage.putSecureBytes(pin, KEY_SALT, salt);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put SALT to shared preferences!");
        }
    }

    /**
     * Gets the notification id from persistent storage.
     *
     * @return notification id
     */
    protected long getNotificationId(byte[] pin) {
        // Returns 0 when no notification id was stored.
        return this.storage.getSecureLong(pin, KEY_NOTIFICATION_ID, 0L);
    }

    /**
     * Puts the notification id to persistent storage.
     *
     * @param notificationId notification id
     */
    protected void setNotificationId(byte[] pin, long notificationId) {
        try {
            this.storage.putSecureLong(pin, KEY_NOTIFICATION_ID, notificationId);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put NOTIFICATION ID to shared preferences!");
        }
    }

    /**
     * Gets the salt from persistent storage.
     *
     * @return salt
     */
    protected byte[] getSalt(byte[] pin) {
        // Returns null when no salt was stored.
        return this.storage.getSecureBytes(pin, KEY_SALT, null);
    }

    protected void setUseHeaderSignature(byte[] pin, boolean useHeaderSignature) {
        try {
            this.storage.putSecureBoolean(pin, KEY_USE_HEADER_SIGNATURE, useHeaderSignature);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put USE HEADER SIGNATURE to shared preferences!");
        }
    }

    protected boolean isUseHeaderSignature(byte[] pin) {
        // Returns false until the flag has been set.
        return this.storage.getSecureBoolean(pin, KEY_USE_HEADER_SIGNATURE, false);
    }

    /**
     * Puts the sdk host to persistent storage.
     *
     * @param sdkHost sdkHost
     */
    protected void putSdkHost(byte[] pin, String sdkHost) {
        try {
            this.storage.putSecureString(pin, KEY_SDK_HOST, sdkHost);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put SDK HOST to shared preferences!");
        }
    }

    /**
     * Gets the sdk host from persistent storage.
     *
     * @return sdk host
     */
    protected String getSdkHost(byte[] pin) {
        // Returns null when no host was stored.
        return this.storage.getSecureString(pin, KEY_SDK_HOST, null);
    }

    /**
     * Sets the pin to persistent storage.
     *
     * @param pin pin
     */
    protected void setPin(byte[] pin) throws BCTokenException, StorageException {
        // Unlike most setters, a failure here propagates. Only the length write below is
        // swallowed, so the secret can change while the stored length keeps its old value.
        this.storage.setSecret(pin);
        try {
            // The length goes through the plain accessor, so getPinLength can read it without the
            // PIN; for example, a 6-byte PIN stores 6.
            this.storage.putInt(KEY_PIN_LENGTH, pin.length);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put PIN LENGTH to shared preferences!");
        }
    }

    /**
     * Gets the pin length from persistent storage.
     *
     * @return pin length, -1 if not set
     */
    protected int getPinLength() {
        // -1 means no length was ever stored.
        return this.storage.getInt(KEY_PIN_LENGTH, -1);
    }

    /**
     * Converts the storage's exception into a result: true when validateSecret returns normally,
     * false when it throws StorageException.
     */
    protected boolean validateSecret(byte[] pin) {
        try {
            this.storage.validateSecret(pin);
            return true;
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Secret validation failed.");
            return false;
        }
    }

    protected void clearSecret() throws StorageException {
        this.storage.clearSecret();
    }

    /**
     * Gets the device id from persistent storage.
     *
     * @return device id
     */
    protected String getDeviceId() {
        // The id is created lazily. The first call generates a random UUID and stores it, and
        // later calls return the stored value.
        String deviceId = this.storage.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            try {
                // If this write fails, the generated id is still returned, but the next call will
                // generate a different one.
                this.storage.putString(KEY_DEVICE_ID, deviceId);
            } catch (StorageException e) {
                BCLog.e("BCTokenSharedPreferencesManager", "Failed to put DEVICE ID to shared preferences!");
            }
        }

        return deviceId;
    }

    /**
     * Gets the jwt token from persistent storage.
     *
     * @return jwt token
     */
    protected String getJwtToken(byte[] pin) {
        // Returns null when no token was stored.
        return this.storage.getSecureString(pin, KEY_JWT_TOKEN, null);
    }

    /**
     * Puts the jwt token to persistent storage.
     *
     * @param jwtToken jwt token
     */
    protected void putJwtToken(byte[] pin, String jwtToken) {
        try {
            this.storage.putSecureString(pin, KEY_JWT_TOKEN, jwtToken);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put JWT TOKEN to shared preferences!");
        }
    }

    /**
     * Gets the cert uuid from persistent storage.
     *
     * @return cert uuid
     */
    protected String getCertUuid(byte[] pin) {
        return this.storage.getSecureString(pin, KEY_CERT_UUID, null);
    }

    /**
     * Puts the cert uuid to persistent storage.
     *
     * @param certUuid cert uuid
     */
    protected void setCertUuid(byte[] pin, String certUuid) {
        try {
            this.storage.putSecureString(pin, KEY_CERT_UUID, certUuid);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put CERT UUID to shared preferences!");
        }
    }

    /**
     * Gets the current state from persistent storage.
     *
     * @return state
     */
    protected BCSdkState getState() {
        // Falls back to SDK_NEW when nothing is stored. A stored name that matches no constant
        // makes valueOf throw IllegalArgumentException, which is not caught here.
        String stateName = this.storage.getString(KEY_STATE, BCSdkState.SDK_NEW.name());
        BCSdkState state = null;
        // The state stays null only if the storage returns null despite the non-null default.
        if (stateName != null) {
            state = BCSdkState.valueOf(stateName);
        }

        return state;
    }

    /**
     * Puts the current state to persistent storage.
     *
     * @param state state
     */
    protected void setState(BCSdkState state) {
        try {
            // A null state throws NullPointerException here, which the StorageException handler
            // does not catch.
            this.storage.putString(KEY_STATE, state.name());
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put STATE to shared preferences!");
        }
    }

    /**
     * Gets the number of failed unlocks from persistent storage.
     *
     * @return number of failed unlocks
     */
    protected int getNumOfFailedUnlocks() {
        // Returns 0 until a failed unlock has been recorded.
        return this.storage.getInt(KEY_NUM_OF_FAILED_UNLOCKS, 0);
    }

    /**
     * Get accepted legal version from persistent storage.
     *
     * @return accepted legal version
     */
    protected int getAcceptedLegalVersion() {
        // -1 means no legal version has been accepted yet.
        return this.storage.getInt(KEY_ACCEPTED_LEGAL_VERSION, -1);
    }

    /**
     * Puts the number of failed unlocks to persistent storage.
     *
     * @param num number of failed unlocks
     */
    protected void setNumOfFailedUnlocks(int num) {
        try {
            this.storage.putInt(KEY_NUM_OF_FAILED_UNLOCKS, num);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put NUM OF FAILED UNLOCKS to shared preferences!");
        }
    }

    /**
     * Puts the accepted legal version to persistent storage.
     *
     * @param acceptedLegalVersion accepted legal version
     */
    protected void setAcceptedLegalVersion(int acceptedLegalVersion) {
        try {
            this.storage.putInt(KEY_ACCEPTED_LEGAL_VERSION, acceptedLegalVersion);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put ACCEPTED LEGAL VERSION to shared preferences!");
        }
    }

    /**
     * Gets the privatra id from persistent storage.
     *
     * @return privatra id
     */
    protected String getPrivatraId() {
        // Returns null when no id was stored.
        return this.storage.getString(KEY_PRIVATRA_ID, null);
    }

    /**
     * Puts the privatra id to persistent storage.
     *
     * @param privatraId privatra id
     */
    protected void setPrivatraId(String privatraId) {
        try {
            this.storage.putString(KEY_PRIVATRA_ID, privatraId);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put PRIVATRA ID to shared preferences!");
        }
    }

    /**
     * Gets the active user id from persistent storage.
     *
     * @return active user id
     */
    protected String getActiveUserId() {
        return this.storage.getString(KEY_ACTIVE_USER_ID, null);
    }

    /**
     * Puts the active user id to persistent storage.
     *
     * @param activeUserId active user id
     */
    protected void setActiveUserId(String activeUserId) {
        try {
            this.storage.putString(KEY_ACTIVE_USER_ID, activeUserId);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put ACITVE USER ID to shared preferences!");
        }
    }


    /**
     * Parses the list stored under KEY_CARDS, and if that parse throws, tries the value under
     * KEY_ACCOUNTS instead. An empty list is returned only when both parses throw.
     */
    protected LinkedList<CardDetail> getCards(byte[] pin) {
        String cardData = this.storage.getSecureString(pin, KEY_CARDS, null);
        try {
            return BCTokenJsonUtil.parseJsonArray(CardDetail.class, cardData);
        } catch (TokenException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to get CARDS from shared preferences!");
            // fall back to the accounts key
            cardData = this.storage.getSecureString(pin, KEY_ACCOUNTS, null);
            try {
                return BCTokenJsonUtil.parseJsonArray(CardDetail.class, cardData);
            } catch (TokenException ex) {
                BCLog.e("BCTokenSharedPreferencesManager", "Failed to get ACCOUNTS from shared preferences!");
            }
        }
        return new LinkedList<>();
    }

    protected void setCards(byte[] pin, LinkedList<CardDetail> cards) {
        try {
            // Cards are always written under KEY_CARDS, so KEY_ACCOUNTS is only ever read, as the
            // fallback in getCards.
            this.storage.putSecureString(pin, KEY_CARDS, BCTokenJsonUtil.toJsonArray(cards));
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put CARDS to shared preferences!");
        }
    }

    /**
     * Any exception from the factory, for example on an unreadable stored value, is logged and
     * yields null.
     */
    protected BCUiSdkConfig getUiSdkConfig() {
        String preferenceValue = this.storage.getString(KEY_UI_SDK_CONFIG, null);
        BCUiSdkConfig config = null;
        try {
            config = BCUiSdkConfig.Companion.fromJson(preferenceValue);
        } catch (Exception e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to get UI SDK CONFIG from shared preferences!");
        }

        return config;
    }

    protected void setUiSdkConfig(BCUiSdkConfig config) {
        try {
            // config must be non-null. A null config throws NullPointerException from toJson,
            // which this handler does not catch.
            this.storage.putString(KEY_UI_SDK_CONFIG, config.toJson());
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put UI SDK CONFIG to shared preferences!");
        }
    }

    protected boolean hasOnboardedCards() {
        // Returns false until cards have been marked as onboarded.
        return this.storage.getBoolean(KEY_HAS_ONBOARDED_CARDS, false);
    }

    protected void setHasOnboardedCards(boolean hasOnboardedCards) {
        try {
            this.storage.putBoolean(KEY_HAS_ONBOARDED_CARDS, hasOnboardedCards);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put HAS_ONBOARDED_CARDS to shared preferences!");
        }
    }


    protected boolean isExtendedCustomTextProviderEnabled() {
        return this.storage.getBoolean(KEY_ENABLE_EXTENDED_CUSTOM_TEXT_PROVIDER, false);
    }

    protected void setExtendedCustomTextProviderEnabled(boolean isExtendedCustomTextProviderEnabled) {
        try {
            this.storage.putBoolean(KEY_ENABLE_EXTENDED_CUSTOM_TEXT_PROVIDER, isExtendedCustomTextProviderEnabled);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put ENABLE EXTENDED CUSTOM TEXT PROVIDER to shared preferences!");
        }
    }

    /**
     * As with the UI config, any parse exception is logged and the result is null.
     */
    protected BCLegal getLegal() {
        String preferenceValue = this.storage.getString(KEY_LEGAL, null);
        BCLegal legal = null;
        try {
            legal = BCLegal.fromJson(preferenceValue);
        } catch (Exception e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to get LEGAL from shared preferences!");
        }

        return legal;
    }

    protected void setLegal(BCLegal legal) {
        try {
            // legal must be non-null, for the same reason as in setUiSdkConfig.
            this.storage.putString(KEY_LEGAL, legal.toJson());
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put LEGAL to shared preferences!");
        }
    }

    protected String getPortalUrl() {
        // Returns null when no URL was stored; the same holds for the other URL getters below.
        return this.storage.getString(KEY_PORTAL_URL, null);
    }

    protected void setPortalUrl(String portalUrl) {
        try {
            this.storage.putString(KEY_PORTAL_URL, portalUrl);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put PORTAL URL to shared preferences!");
        }
    }

    protected String getNewCardUrl() {
        return this.storage.getString(KEY_NEW_CARD_URL, null);
    }

    protected void setNewCardUrl(String newCardUrl) {
        try {
            this.storage.putString(KEY_NEW_CARD_URL, newCardUrl);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put NEW CARD URL to shared preferences!");
        }
    }

    protected String getBottomSheetWebViewUrl() {
        return this.storage.getString(KEY_BOTTOM_SHEET_WEB_VIEW_URL, null);
    }

    protected void setBottomSheetWebViewUrl(String bottomSheetUrl) {
        try {
            this.storage.putString(KEY_BOTTOM_SHEET_WEB_VIEW_URL, bottomSheetUrl);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put BOTTOM SHEET WEB VIEW URL to shared preferences!");
        }
    }

    protected boolean isShowDefaultCard() {
        // Defaults to true, the same default that CardsResponse uses when the flag is missing from
        // a response.
        return this.storage.getBoolean(KEY_SHOW_DEFAULT_CARD, true);
    }

    protected void setShowDefaultCard(boolean showDefaultCard) {
        try {
            this.storage.putBoolean(KEY_SHOW_DEFAULT_CARD, showDefaultCard);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put SHOW DEFAULT CARD to shared preferences!");
        }
    }

    protected boolean isShowCardSettings() {
        // Also defaults to true, matching the default CardsResponse uses for its settings icon
        // flag.
        return this.storage.getBoolean(KEY_SHOW_CARD_SETTINGS, true);
    }

    protected void setShowCardSettings(boolean showCardSettings) {
        try {
            this.storage.putBoolean(KEY_SHOW_CARD_SETTINGS, showCardSettings);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put SHOW CARD SETTINGS to shared preferences!");
        }
    }

    public int getCardPos() {
        // Returns 0 when no position was stored.
        return this.storage.getInt(KEY_CARD_POS, 0);
    }

    public void setCardPos(int pos) {
        try {
            this.storage.putInt(KEY_CARD_POS, pos);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put CARD POSITION to shared preferences!");
        }
    }

    public byte[] getFingerprint() {
        // The fingerprint bytes and their IV are kept with the plain accessors, not the PIN-taking
        // ones.
        return this.storage.getBytes(KEY_FINGERPRINT, null);
    }

    public void putFingerprint(byte[] fingerprintPin) {
        try {
            this.storage.putBytes(KEY_FINGERPRINT, fingerprintPin);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put FINGERPRINT to shared preferences!");
        }
    }

    public byte[] getFingerprintIv() {
        return this.storage.getBytes(KEY_FINGERPRINT_IV, null);
    }

    public void putFingerprintIv(byte[] fingerprintIv) {
        try {
            this.storage.putBytes(KEY_FINGERPRINT_IV, fingerprintIv);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put FINGERPRINT IV to shared preferences!");
        }
    }

    public boolean isFingerprintActive() {
        return this.storage.getBoolean(KEY_FINGERPRINT_ACTIVE, false);
    }

    public void setFingerprintActive(boolean active) {
        try {
            this.storage.putBoolean(KEY_FINGERPRINT_ACTIVE, active);
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put FINGERPRINT ACTIVE to shared preferences!");
        }
    }

    /**
     * Removes the stored fingerprint bytes and the active flag, but leaves KEY_FINGERPRINT_IV in
     * storage.
     */
    public void clearFingerprint() {
        this.storage.remove(KEY_FINGERPRINT);
        this.storage.remove(KEY_FINGERPRINT_ACTIVE);
    }

    protected void setLoyaltyNotification(JSONObject loyaltyNotification) {
        try {
            // Saved as the object's string form, which getLoyaltyNotification parses back into a
            // new object.
            this.storage.putString(KEY_LOYALTY_NOTIFICATION, loyaltyNotification.toString());
        } catch (StorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put loyalty notification to shared preferences!");
        }
    }

    /**
     * Returns null both when nothing is stored and when the stored text is not valid JSON.
     */
    protected JSONObject getLoyaltyNotification() {
        String loyaltyNotificationStr = this.storage.getString(KEY_LOYALTY_NOTIFICATION, null);
        JSONObject loyaltyNotification = null;

        if (loyaltyNotificationStr != null) {
            try {
                loyaltyNotification = new JSONObject(loyaltyNotificationStr);
            } catch (JSONException e) {
                BCLog.e("BCTokenSharedPreferencesManager", "Failed to get loyalty notification from shared preferences!");
            }
        }

        return loyaltyNotification;
    }

    protected void clearLoyaltyNotification() {
        this.storage.remove(KEY_LOYALTY_NOTIFICATION);
    }

    protected void clearAll() {
        this.storage.clearAll();
    }

    /**
     * Asks the storage to switch to the new secret for the keys array. On success it records the
     * new PIN length, for example 6 when moving from a 4-byte to a 6-byte PIN, and returns true. A
     * failed length write is only logged.
     */
    protected boolean changeSecret(byte[] oldSecret, byte[] newSecret) {
        try {
            this.storage.changeSecret(oldSecret, newSecret, keys);
            try {
                this.storage.putInt(KEY_PIN_LENGTH, newSecret.length);
            } catch (StorageException e) {
                BCLog.e("BCTokenSharedPreferencesManager", "Failed to put PIN LENGTH to shared preferences!");
            }
            return true;
        } catch (StorageException e) {
            // A StorageException from the secret change returns false, and the stored PIN length
            // is left as it was.
            BCLog.e("BCTokenSharedPreferencesManager", "Change secret failed.");
        }
        return false;
    }

    /**
     * Runs only while the legacy mode is active. On success the mode flips, so later calls do
     * nothing. On any exception the mode stays legacy, and the next call tries again. The storage
     * field keeps the same object either way.
     */
    protected void migrateSecurity(byte[] pin) {
        if (securityMode == BCSecurityMode.RSA_ECB_PKCS1PADDING_AND_AES_EBC_PKCS7PADDING) {
            try {
                this.storage.migrateSecurity(pin, Arrays.asList(keys));
                securityMode = BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING;
            } catch (Exception e) {
                BCLog.e("BCTokenSharedPreferencesManager", "migrating security failed", e);
            }
        }
    }
}
