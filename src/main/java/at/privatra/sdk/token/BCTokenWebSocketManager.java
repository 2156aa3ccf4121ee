/*
 * Declares the SDK's payment channel. Builder.create is its factory and passes the context,
 * environment, endpoint override, domain, notification store and callback on to
 * TokenWebSocketManagerImpl. The channel reports its events back through
 * BCTokenWebSocketPaymentCallback.
 */
package at.privatra.sdk.token;

import android.content.Context;

/**
 * The payment channel of the SDK: a socket to the server's channel for the wallet's topic.
 */
interface BCTokenWebSocketManager {

    void connect();

    void disconnect(boolean reconnect);

    boolean isConnected();

    void setLanguage(BCLanguage language);

    void setClientCertificateSpec(String privateKeyAlias, String certificateAlias);

    class Builder {
        /**
         * The private constructor leaves Builder as a holder of the static create method.
         */
        private Builder() {
        }

        static BCTokenWebSocketManager create(Context context, BCTokenManager.Environment environment, String endpointOverride,
                                              BCDomain domain, NotificationStore notificationStore,
                                              BCTokenWebSocketPaymentCallback paymentCallback) {
            return new TokenWebSocketManagerImpl(context, environment, endpointOverride, domain, notificationStore, paymentCallback);
        }
    }

    /**
     * What the channel's events hand on to the SDK.
     */
    interface BCTokenWebSocketPaymentCallback {
        void onReceiveNotification(String cardId, long notificationId, Notification notification);

        /**
         * Payment confirmations and merchant-token confirmations both carry a
         * PaymentConfirmationRequest, but the merchant-token variant takes sender first and cardId
         * third, so implementations must not assume the same argument order.
         */
        void onRequestPaymentConfirmation(String cardId, long notificationId, PaymentConfirmationRequest request,
                                          BCTransactionType transactionType);

        void onRequestMerchantTokenConfirmation(String sender, long notificationId, String cardId,
                                                PaymentConfirmationRequest request);

        void onReceiveLoyaltyNotification();

        void onMerchantTokenUpdate(BCMerchantTokenMessage message);

        /**
         * Success and failure share one signature: card, amount, currency, currency symbol and
         * merchant name.
         */
        void onPaymentDidSucceed(String cardId, int amount, String currency, String currencySymbol, String merchantName);

        void onPaymentDidFail(String cardId, int amount, String currency, String currencySymbol, String merchantName);

        void onTokenBurned(String cardId, boolean isFinal);
    }
}
