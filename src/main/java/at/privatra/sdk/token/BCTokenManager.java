package at.privatra.sdk.token;

import android.content.Context;
import android.util.Log;

import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

/**
 * The main interface to the SDK, in which all major functionalities are exposed.
 */
public interface BCTokenManager {
    enum Environment {
        PRODUCTION,
        SANDBOX,
        STAGING;

        protected String getBaseEndpoint(Context context) {
            switch(this) {
                case SANDBOX:
                    return context.getString(R.string.privatra_sdk_token_base_endpoint_sandbox);
                case STAGING:
                    return context.getString(R.string.privatra_sdk_token_base_endpoint_staging);
                default:
                    return context.getString(R.string.privatra_sdk_token_base_endpoint_production);
            }
        }

        protected String getHost(Context context) {
            switch(this) {
                case SANDBOX:
                    return context.getString(R.string.privatra_sdk_token_host_sandbox);
                case STAGING:
                    return context.getString(R.string.privatra_sdk_token_host_staging);
                default:
                    return context.getString(R.string.privatra_sdk_token_host_production);
            }
        }

        protected String getHostCA(Context context) {
            switch(this) {
                case SANDBOX:
                    return context.getString(R.string.privatra_sdk_token_host_ca_sandbox);
                case STAGING:
                    return context.getString(R.string.privatra_sdk_token_host_ca_staging);
                default:
                    return context.getString(R.string.privatra_sdk_token_host_ca_production);
            }
        }

        protected int getLogLevel() {
            switch(this) {
                case SANDBOX:
                    return Log.DEBUG;
                case STAGING:
                    return Log.DEBUG;
                default:
                    // above every android.util.Log level, so nothing gets logged
                    return 9;
            }
        }

        protected String getSocketEndpoint(Context context) {
            switch(this) {
                case SANDBOX:
                    return context.getString(R.string.privatra_sdk_token_socket_endpoint_sandbox);
                case STAGING:
                    return context.getString(R.string.privatra_sdk_token_socket_endpoint_staging);
                default:
                    return context.getString(R.string.privatra_sdk_token_socket_endpoint_production);
            }
        }
    }

    /**
     * Returns the current state of the SDK.
     */
    BCSdkState getState();

    /**
     * Returns whether the app is unlocked.
     */
    boolean isUnlocked();

    /**
     * Returns the pin length used for displaying the correct number of input fields.
     */
    int getPinLength() throws BCTokenException;

    /**
     * Returns the maximum amount of unlock attempts.
     */
    int getNumOfMaxUnlockAttempts();

    /**
     * Returns the number of failed unlock attempts since the last successful unlock.
     */
    int getNumOfFailedUnlocks() throws BCTokenException;

    /**
     * Returns the validated loyalty notification.
     */
    BCLoyaltyNotification getValidatedLoyaltyNotification();

    /**
     * Clears the loyalty notification.
     */
    void clearLoyaltyNotification();

    /**
     * Gets the last activated card index.
     *
     * @return the card index.
     */
    int getLastCardIndex();

    /**
     * Sets the last active card index.
     *
     * @param index a zero-based index of the card.
     */
    void setCardIndex(int index);

    /**
     * Returns whether the fingerprint feature is activated and available.
     */
    boolean isFingerprintAvailable();

    /**
     * Returns whether the fingerprint feature is activated.
     */
    boolean isFingerprintActive() throws BCTokenException;

    /**
     * Holds the singleton BCTokenManager and initializes the SDK.
     */
    public class Instance {
        private static TokenManagerImpl instance;

        /**
         * Gets the singleton instance of the BCTokenManager. Make sure to initialize the SDK before.
         * @return TokenManager
         * @throws BCTokenException
         */
        public static BCTokenManager get() throws BCTokenException {
            TokenManagerImpl manager = getInstance();
            if(!manager.isInitialized()) {
                throw new BCTokenSDKNotInitializedException();
            }
            return manager;
        }

        /**
         * Gets the singleton instance of the BCTokenManager, creating it if needed.
         * @return TokenManagerImpl
         */
        protected static TokenManagerImpl getInstance() {
            if(instance == null) {
                instance = new TokenManagerImpl();
            }
            return instance;
        }

        /**
         * Initialize the SDK. Should be called in the Application class of the host app.
         * @param context Should be the Application context
         * @param environment Select an environment for the SDK to connect to
         * @param callback Set a reset callback to get informed about resets.
         * @return The initialized BCTokenManager object
         * @throws BCTokenException
         */
        public static BCTokenManager init(Context context, Environment environment, BCTokenManager.BCTokenResetCallback callback) throws BCTokenException {
            TokenManagerImpl manager = getInstance();
            manager.initialize(context, environment, callback);
            return manager;
        }

        /**
         * Initialize the SDK. Should be called in the Application class of the host app.
         * @param context Should be the Application context
         * @param environment Select an environment for the SDK to connect to
         * @param callback Set a reset callback to get informed about resets.
         * @param randomMode Set the preferred randomness mode for the SDK
         * @return The initialized BCTokenManager object
         * @throws BCTokenException
         */
        public static BCTokenManager init(Context context, Environment environment, BCTokenManager.BCTokenResetCallback callback,
                                          BCRandomMode randomMode) throws BCTokenException {
            TokenManagerImpl manager = getInstance();
            manager.initializeWithMode(context, environment, callback, randomMode);
            return manager;
        }

        /**
         * Initialize the SDK with a specified domain. Should be called in the Application class of the host app.
         * @param context Should be the Application context
         * @param environment Select an environment for the SDK to connect to
         * @param callback Set a reset callback to get informed about resets.
         * @param domain Set a specific domain of the SDK.
         * @return The initialized BCTokenManager object
         * @throws BCTokenException
         */
        public static BCTokenManager init(Context context, Environment environment, BCTokenManager.BCTokenResetCallback callback,
                                          BCDomain domain) throws BCTokenException {
            TokenManagerImpl manager = getInstance();
            manager.initializeWithDomain(context, environment, callback, domain);
            return manager;
        }

        /**
         * Initialize the SDK with a specified domain and a seed. Should be called in the Application class of the host app.
         * @param context Should be the Application context
         * @param environment Select an environment for the SDK to connect to
         * @param callback Set a reset callback to get informed about resets.
         * @param domain Set a specific domain of the SDK
         * @param seed Explicitly set the seed for the SDK's randomness-sensitive functionalities.
         * @return The initialized BCTokenManager object
         * @throws BCTokenException
         */
        public static  BCTokenManager init(Context context, Environment environment, BCTokenManager.BCTokenResetCallback callback,
                                          BCDomain domain, String seed) throws BCTokenException {
            TokenManagerImpl manager = getInstance();
            manager.initializeWithDomainAndSeed(context, environment, callback, domain, seed);
            return manager;
        }
    }

    /**
     * Method for resetting the SDK in case it works in an corrupt state. This deletes all cards and data.
     */
    void reset() throws BCTokenException;

   /**
     * Method for resetting the SDK without a notification in case it works in an corrupt state. This deletes all cards and data.
     */
    void resetWithoutNotification() throws BCTokenException;

    /**
     * Method for requesting onboarding with a specific BCCode.
     */
    void requestOnboardingUrl(final String code, final BCTokenResultCallback<String> callback) throws BCTokenException;

    /**
     * Method for requesting the authentication token with the currently active privatraID.
     */
    void requestCardRequestToken(final BCTokenResultCallback<String> callback) throws BCTokenException;

    /**
     * Method for requesting the loyalty claim token with the currently active privatraID.
     */
    void requestLoyaltyClaimToken(final BCTokenResultCallback<String> callback) throws BCTokenException;

    /**
     * Method for requesting discover view url with the currently active privatraID.
     */
    void requestDiscoverViewUrl(final BCTokenResultCallback<String> callback) throws BCTokenException;

    /**
     * Method for requesting timeline view url with the currently active privatraID.
     */
    void requestTimelineViewUrl(final BCTokenResultCallback<String> callback) throws BCTokenException;

    /**
     * Method for requesting vas payment success url with the currently active privatraID.
     */
    void requestVasPaymentSuccessUrl(final BCTokenResultCallback<String> callback) throws BCTokenException;

    /**
     * Method for requesting user's portal url
     */
    void getPortalUrl(final BCTokenResultCallback<String> callback) throws BCTokenException;

    /**
     * Method for requesting user's new card view url.
     */
    void getNewCardUrl(final BCTokenResultCallback<String> callback) throws BCTokenException;

    /**
     * Method for requesting a certain card's portal url.
     * @throws BCTokenException
     */
    void requestPortalUrlForCard(final String cardId, final String userId, final BCPortalDeepLink deepLink, final BCTokenResultCallback<String> cb) throws BCTokenException;

    /**
     * Checks whether there are onboarded cards.
     */
    void hasOnboardedCards(final BCTokenResultCallback<Boolean> callback);

    /**
     * Method used to change the customer's pin with the current pin for authentication.
     * @throws BCTokenException
     */
    void changePin(final byte[] oldPin, final byte[] newPin, final boolean checkPinCardsPlain, final BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    /**
     * Method used for setup pin
     * @throws BCTokenException
     */
    void setupPin(final byte[] pin, final String activeUserId, final String privatraId, final boolean isBiometricActive,
                  final BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    /**
     * Method used for setup pin including the salt
     * @throws BCTokenException
     */
    void setupPin(final byte[] pin, final String activeUserId, final String privatraId, final boolean isBiometricActive,
                  final byte[] salt, final BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    /**
     * Method used for setup pin
     * @throws BCTokenException
     */
    void setupPin(final byte[] pin, final String activeUserId, final boolean isBiometricActive,
                  final BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    /**
     * Method for setting up the sdk when using only biometric as authentication method.
     * @throws BCTokenException
     */
    void setupSDKWithBiometricsOnly(final String salt, final BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    /**
     * Method used for unlocking the sdk with the pin.
     * @throws BCTokenException
     */
    void unlockWithPin(final byte[] pin, final boolean checkPinCardsPlain, final BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    /**
     * Method used for unlocking the sdk with Fingerprint.
     * @throws BCTokenException
     */
    void unlockWithFingerprint(final BCTokenFingerprintCallback callback) throws BCTokenException;

    /**
     * Method used for unlocking the sdk with Biometric.
     * @throws BCTokenException
     */
    void unlockWithBiometric(final FragmentActivity fragmentActivity, final BCBiometricPromptInfo biometricPromptInfo, final BCTokenFingerprintCallback callback) throws BCTokenException;

    /**
     * Method used for stopping Fingerprint unlocking
     * @throws BCTokenException
     */
    void stopUnlockWithFingerprint() throws BCTokenException;

    /**
     * Method used for stopping Biometric unlocking
     * @throws BCTokenException
     */
    void stopUnlockWithBiometric() throws BCTokenException;

    /**
     * Method used for deactivating Biometric
     * @throws BCTokenException
     */
    boolean deactivateFingerprint() throws BCTokenException;

    /**
     * Method used for locking the SDK.
     * @throws BCTokenException
     */
    boolean lock() throws BCTokenException;

    /**
     * Method used for requesting tutorials.
     * @throws BCTokenException
     */
    void requestTutorial(BCTokenResultCallback<BCTutorial> callback) throws BCTokenException;

    /**
     * Method for setting language manually
     */
    LocaleListCompat setLanguages(final List<BCLanguage> localeList);

    /**
     * Method used for requesting a card barcode.
     * @throws BCTokenException
     */
    String requestBarcodeForCard(String cardId, BCTokenResultCallback<BCBarcode> callback) throws BCTokenException;

    void postQRCode(final String qrCode, final BCTokenResultCallback<BCTokenQRCodeResponse> callback) throws BCTokenException;

    void postQRCode(final String qrCode, final String lastLoginUserId, final BCTokenResultCallback<BCTokenQRCodeResponse> callback) throws BCTokenException;

    void postQRCode(final String qrCode, final String lastLoginUserId, String cardId, final BCTokenResultCallback<BCTokenQRCodeResponse> callback) throws BCTokenException;

    /**
     * Method used for setting BCTokenPaymentCallback.
     */
    void setPaymentCallback(BCTokenPaymentCallback paymentCallback);

    /**
     * Method used for setting BCTokenLoyalityCallback.
     */
    void setLoyalityCallback(BCTokenLoyalityCallback loyalityCallback);

    /**
     * Method used for unregistering BCTokenLoyalityCallback.
     */
    void unregisterLoyaltyCallback(BCTokenLoyalityCallback loyalityCallback);

    /**
     * Method used for unregistering BCTokenPaymentCallback.
     */
    void unregisterPaymentCallback(BCTokenPaymentCallback paymentCallback);

    /**
     * Method used for setting BCTokenResetCallback.
     */
    void setResetCallback(BCTokenResetCallback resetCallback);

    /**
     * Method used for unregistering BCTokenResetCallback.
     */
    void unregisterResetCallback(BCTokenResetCallback resetCallback);

    /**
     * Method used for setting CustomLegalProvider for retrieving a legals URL.
     */
    void setCustomLegalProvider(BCCustomLegalProvider customLegalProvider);

    /**
     * Method used for retrieving the legal information.
     */
    void syncLegal(BCTokenResultCallback<BCLegal> bcTokenResultCallback);

    /**
     * Method used for retrieving the legal information from memory
     */
    BCLegal getLegal();

    /**
     *  Method used for getting the privacy URL
     */
    String getPrivacyUrl();

    /**
     * Method used to request the PrivaTra ID.
     * @return PrivaTra ID
     * @throws BCTokenException
     */
    String getPrivaTraID() throws BCTokenException;

    /**
     * Method used to request the active user id.
     */
    String getActiveUserId() throws BCTokenException;

    /**
     * Gives back the environment of the api
     */
    BCTokenManager.Environment getEnvironment();

    /**
     * Method used for posting consent of accepted legal terms.
     */
    void acceptLegalTerms();

    /**
     * Method used for getting the terms of conditions url.
     */
    void requestTermsOfConditionsUrl(BCTokenResultCallback<String> cb);

    void acknowledgeNotification(long notificationId, BCAcknowledgeType acknowledgeActionType, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    void getBottomSheetWebViewUrl(BCTokenResultCallback<String> cb) throws BCTokenException;

    List<BCCard> getCards(final BCTokenResultCallback<List<BCCard>> cb) throws BCTokenException;

    boolean isEnableExtendedCustomTextProvider() throws BCTokenException;

    boolean isShowDefaultCard() throws BCTokenException;

    boolean isShowCardSettings() throws BCTokenException;

    BCUiSdkConfig getUiSdkConfig() throws BCTokenException;

    BCCard getCardDetail(String cardId, BCTokenResultCallback<BCCard> cb) throws BCTokenException;

    void removeCard(String cardId, BCTokenResultCallback<Boolean> cb) throws BCTokenException;

    void requestCardMenuItemsForCard(String cardId, BCTokenResultCallback<BCCardMenu> cb) throws BCTokenException;

    void requestCardMenus(BCTokenResultCallback<BCCardMenu> cb) throws BCTokenException;

    void getRetailerDetail(String retailerId, BCTokenResultCallback<BCRetailer> cb) throws BCTokenException;

    List<BCCard> getOfflineCards() throws BCTokenException;

    /**
     * Method used to approve order
     * @param orderId
     * @param pin
     * @param callback
     * @throws BCTokenException
     */
    void approvePayment(String orderId, String pin, final BCTokenApproveResultCallback callback) throws BCTokenException;

    /**
     * Method used to approve order
     * @param merchantId
     * @param orderId
     * @param tokenType
     * @param callback
     * @throws BCTokenException
     */
    void approvePayment(long merchantId, String orderId, int tokenType, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    /**
     * Method used to approve merchant token request
     * @param paymentId
     * @param callback
     * @throws BCTokenException
     */
    void approveMerchantTokenRequest(final long paymentId, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    /**
     * Method used to cancel order
     * @param id
     * @param message
     * @param callback
     * @throws BCTokenException
     */
    void cancelPayment(long id, String message, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    /**
     * Method used to cancel merchant token request
     * @param paymentId
     * @param callback
     * @throws BCTokenException
     */
    void cancelMerchantTokenRequest(final long paymentId, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    interface BCTokenFingerprintCallback {
        void onAuthenticationError(BCTokenFingerprintException exception);

        void onAuthenticationFailed(BCTokenFingerprintException exception);

        void onAuthenticationSucceeded();

        void onUnlockError(BCTokenException exception);

        void onUnlockResult(Boolean result);
    }

    interface BCTokenApproveResultCallback {
        void onError(BCTokenException exception);

        void onResult(String result, String details);
    }

    interface BCTokenResultCallback<T> {
        void onError(BCTokenException exception);

        void onResult(T result);
    }

    interface BCTokenLoyalityCallback {
        void onReceiveLoyaltyNotification();
    }

    interface BCTokenPaymentCallback {
        void onMerchantTokenUpdate(BCMerchantTokenMessage message);

        void onPaymentDidFail(String orderId, int code, String message, String merchantName, String cardId);

        void onPaymentDidSucceed(String orderId, int code, String message, String merchantName, String cardId);

        void onReceiveNotification(String cardId, long notificationId, String title, String message, BCNotificationType type);

        void onRequestMerchantTokenConfirmation(String cardId, long paymentId, String merchantName, int tokenType,
                String title, String message, String details);

        void onRequestPaymentConfirmation(String cardId, long paymentId, boolean pinRequired, int amount, String currency,
                String merchantName, String message, boolean biometricAllowed, int[] tokenTypes,
                BCTransactionType transactionType);

        void onTokenBurned(String cardId, boolean burned);
    }

    interface BCTokenResetCallback {
        void onError(BCTokenException exception);

        void onReset();

        void onResetInvalidKeystore();
    }
}
