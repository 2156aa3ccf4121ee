/*
 * Runs one Phoenix-channel websocket per manager for the topic named in the stored JWT. connect
 * starts a ManagerRef task on the thread pool; it builds the endpoint, opens the socket, joins the
 * topic channel and registers a listener for each event name. Listeners call back into the handle
 * methods. Most of these store the notification id first, then pass the parsed fields to
 * paymentCallback, then push an ack_notifications message. disconnect leaves the channel and tears
 * the socket down through disconnectSocket, with a 10-second timer as fallback. socket, channel
 * and disconnectTimer are written from background tasks, channel callbacks and the timer thread.
 */
package at.privatra.sdk.token;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestRequestCertificateSpec;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Channel;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Socket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TokenWebSocketManagerImpl implements BCTokenWebSocketManager {

    /**
     * Used only in STAGING, where it replaces the staging base endpoint inside the socket URL.
     */
    private final String endpointOverride;
    private final BCDomain domain;
    private final Context context;
    private final BCTokenManager.Environment environment;
    /**
     * Supplies the JWT, the last notification id and the barcode tokens, and stores incoming
     * message payloads.
     */
    final NotificationStore notificationStore;
    /**
     * Receiver of the parsed charge, notification, token and confirmation events.
     */
    final BCTokenWebSocketPaymentCallback paymentCallback;

    /**
     * Static, so every manager instance shares one counter. connect sets it to 0, while
     * ReconnectTask and disconnectSocket reconnect without touching it.
     */
    static int reconnectAttempts = 0;
    /**
     * Sent as the locale query parameter; because the URL is built when the socket is opened, a
     * new value takes effect on the next connection.
     */
    private BCLanguage language;

    /**
     * Null until ManagerRef runs, and set back to null by disconnectSocket.
     */
    Socket socket;
    /**
     * Fallback set by disconnect; disconnectSocket cancels it so teardown does not run a second
     * time.
     */
    private Timer disconnectTimer;
    /**
     * The send helpers skip their push while this is null, for example after disconnectSocket.
     */
    Channel channel;
    /**
     * Null until setClientCertificateSpec is called. It is passed to each new Socket and read by
     * signData.
     */
    private BCRestRequestCertificateSpec certificateSpec;

    protected TokenWebSocketManagerImpl(Context context, BCTokenManager.Environment environment, String endpointOverride, BCDomain domain,
                                        NotificationStore notificationStore, BCTokenWebSocketPaymentCallback paymentCallback) {
        language = BCLanguage.DE;
        this.context = context;
        this.environment = environment;
        this.endpointOverride = endpointOverride;
        this.domain = domain;
        this.notificationStore = notificationStore;
        this.paymentCallback = paymentCallback;
    }

    private void connectSocket() {

        // Returns early only when a socket exists and reports connected. A socket that exists but
        // is not connected is replaced by the one the new task creates.
        if (socket != null && socket.isConnected()) {
            return;
        }

        // Setup runs on the shared thread pool, so this returns before the socket or channel
        // exists.
        new ManagerRef().executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    // Background task that opens the socket; the channel callbacks reach the manager through it.
    class ManagerRef extends BCBackgroundTask {

        /**
         * Channel callbacks that are given this task rather than the manager reach the manager
         * through holder.owner.
         */
        final TokenWebSocketManagerImpl owner = TokenWebSocketManagerImpl.this;

        /**
         * Returns false when the JWT has no usable topic claim, and true once the join has been
         * sent; the result is only logged.
         */
        @Override
        protected Object handleBackground(Object[] args) throws Exception {
            // The JWT is parsed before use, so a token without three parts throws JwtException
            // before any socket is created.
            String jwt = notificationStore.getJwt();
            // check if payload has valid format
            JwtParser parser = new JwtParser(jwt);
            // connect to socket
            String socketEndpoint = environment.getSocketEndpoint(context);
            // override the socket endpoint when we have an endpoint and we are in staging mode
            if (environment == BCTokenManager.Environment.STAGING && endpointOverride != null && endpointOverride.length() > 0) {
                // String.replace swaps every occurrence. If the endpoint is B + "/socket" with B
                // the staging base string, the result is the override + "/socket".
                socketEndpoint = socketEndpoint.replace(context.getString(R.string.privatra_sdk_token_base_endpoint_staging), endpointOverride);
            } else {
                // override the socket endpoint with domain presence specific url when we have a BCN domain
                if (domain != null && domain == BCDomain.BCN) {
                    // Runs only outside the staging-override case; for a BCN domain it swaps the
                    // environment's base endpoint for the domain's own.
                    socketEndpoint = socketEndpoint.replace(environment.getBaseEndpoint(context), domain.getBaseEndpoint(context, environment));
                }
            }
            // jwt and locale are appended as they are; with the default language the query ends in
            // "&locale=DE".
            String endpoint = socketEndpoint + "/websocket?jwt=" + jwt + "&locale=" + language.name();
            // get the topic
            if (parser.getPayload().getClaim("topic") == null || parser.getPayload().getClaim("topic").equals(null)) {
                return false;
            } else {
                // The topic must be a JSON string; any other type makes this cast throw
                // ClassCastException.
                String topic = (String)parser.getPayload().getClaim("topic");
                BCLog.d("BCTokenWebSocketManager", "WebSocket - Topic: " + parser.getPayload().getClaim("topic"));
                socket = new Socket(endpoint, certificateSpec);
                // Automatic reconnection is switched off; reconnection happens only through
                // disconnectSocket(true) or ReconnectTask.
                socket.reconectOnFailure(false);
                socket.onError(new ConnectionErrorCallback(owner));
                socket.onOpen(new SocketOpenCallback(owner));
                socket.connect();
                JSONObject payload = new JSONObject();
                // The join parameters carry the last stored notification id as a string, for
                // example 42 is sent as "42".
                payload.put("last_notification_id", "" + notificationStore.getLastNotificationId());
                channel = socket.chan(topic, payload);
                // ping, signature, and the socket's error and open callbacks get the manager
                // itself; the other listeners get this task and use holder.owner.
                channel.on("ping", new PingMessageCallback(owner));
                channel.on("charge", new ChargeCallback(this));
                channel.on("order", new OrderListener(this));
                channel.on("notification", new NotificationCallback(this));
                channel.on("message", new MessageCallback(this));
                channel.on("token_burned", new TokenBurnedCallback(this));
                channel.on("merchant_token_update", new MerchantTokenUpdateCallback(this));
                channel.on("merchant_token_confirmation_request", new MerchantTokenConfirmationListener(this));
                channel.on("signature", new SignatureMessageCallback(owner));
                channel.on("cached_events", new CachedEventsListener(this));
                // Join replies go to separate listeners for "ok" and "error".
                channel.join()
                        .receive("ok",new JoinOkListener(this))
                        .receive("error", new JoinErrorListener(this));
            }
            // true means setup was issued, not that the socket actually opened.
            return true;
        }
        @Override
        protected void handleError(Exception e) {
            // Only logs; a failed setup leaves socket and channel as they were.
            BCLog.e("BCTokenWebSocketManager", e.getMessage());
        }
        @Override
        protected void handleResult(Object result) {
            BCLog.d("BCTokenWebSocketManager", "WebSocket - connected: " + result);
        }
    }

    /**
     * Acts only when "meta" is present and non-null. The id is stored before the other fields are
     * read, so a missing field still records the id but skips both the callback and the ack.
     */
    final void handleCharge(JSONObject payload) {
        try {
            if (!payload.isNull("meta")) {
                long notificationId = payload.getJSONObject("meta").getLong("id");
                BCLog.d("BCTokenWebSocketManager", "WebSocket - notification id: " + notificationId);
                // Store id
                notificationStore.setLastNotificationId(notificationId);
                String status = payload.getString("status");
                int amount = payload.getInt("amount");
                String currency = payload.getString("currency");
                String currencySymbol = payload.getString("currency_symbol");
                String merchantName = payload.getString("merchant_name");
                String cardId = payload.getString("card_id");
                // Only "success" and "failure" reach the callback; any other status is still
                // acknowledged below.
                if (status != null && status.compareTo("success") == 0 && this.paymentCallback != null) {
                    this.paymentCallback.onPaymentDidSucceed(cardId, amount, currency, currencySymbol, merchantName);
                } else if (status != null && status.compareTo("failure") == 0 && this.paymentCallback != null) {
                    this.paymentCallback.onPaymentDidFail(cardId, amount, currency, currencySymbol, merchantName);
                }
                this.acknowledgeNotification(notificationId);
            }
        } catch (BCTokenException | JSONException | IOException ignore) {
            BCLog.e("BCTokenWebSocketManager", "WebSocket - Failed to handle charge");
        }
    }

    /**
     * Stores the payload for later retrieval instead of passing its fields to the callback.
     */
    final void handleMessage(JSONObject payload) {
        try {
            if (!payload.isNull("meta")) {
                long notificationId = payload.getJSONObject("meta").getLong("id");
                BCLog.d("BCTokenWebSocketManager", "WebSocket - notification id: " + notificationId);
                // Store id
                notificationStore.setLastNotificationId(notificationId);
                // Marks the stored entry as not yet fetched; this changes the caller's JSONObject
                // as well.
                payload.put("fetched", 0);
                notificationStore.addNotification(payload);
                // Carries no data; the receiver is expected to read the stored notifications.
                this.paymentCallback.onReceiveLoyaltyNotification();
                this.acknowledgeNotification(notificationId);
            }
        } catch (BCTokenException | JSONException | IOException ignore) {
            BCLog.e("BCTokenWebSocketManager", "WebSocket - Could not add key to notification", ignore);
        }
    }

    /**
     * A state name with no matching enum constant makes valueOf throw IllegalArgumentException. It
     * is caught below after the id was stored, so that message is neither delivered nor
     * acknowledged.
     */
    final void handleMerchantTokenUpdate(JSONObject payload) {
        try {
            if (!payload.isNull("meta")) {
                long notificationId = payload.getJSONObject("meta").getLong("id");
                BCLog.d("BCTokenWebSocketManager", "WebSocket - notification id: " + notificationId);
                // Store id
                notificationStore.setLastNotificationId(notificationId);

                String cardId = payload.getString("card_id");
                String tokenHeader = payload.getString("header_message");
                String tokenText = payload.getString("footer_message");
                String merchantTokenState = payload.getString("state");
                // A negative id skips the callback, but the message is still acknowledged.
                if (notificationId >= 0 && this.paymentCallback != null) {
                    this.paymentCallback.onMerchantTokenUpdate(new BCMerchantTokenMessage(notificationId, cardId, tokenHeader, tokenText, BCMerchantTokenState.valueOf(merchantTokenState.toUpperCase())));
                }
                this.acknowledgeNotification(notificationId);
            }
        } catch (BCTokenException | JSONException | IOException | IllegalArgumentException ignore) {
            BCLog.e("BCTokenWebSocketManager", "WebSocket - Failed to handle merchant token message");
        }
    }

    /**
     * Same pattern as handleCharge. type is upper-cased and looked up in BCNotificationType, so
     * "promo" matches only a constant named PROMO; no match ends the handler without an ack.
     */
    final void handleNotification(JSONObject payload) {
        try {
            if (!payload.isNull("meta")) {
                long notificationId = payload.getJSONObject("meta").getLong("id");
                BCLog.d("BCTokenWebSocketManager", "WebSocket - notification id: " + notificationId);
                // Store id
                notificationStore.setLastNotificationId(notificationId);
                String title = payload.getString("title");
                String body = payload.getString("body");
                String cardId = payload.getString("card_id");
                String notificationType = payload.getString("type");
                BCNotificationType type = BCNotificationType.valueOf(notificationType.toUpperCase());
                // callback_path is required; when it is missing, getString throws and the
                // notification is dropped.
                String callbackPath = payload.getString("callback_path");

                if (type != null && notificationId >= 0 && this.paymentCallback != null) {
                    this.paymentCallback.onReceiveNotification(cardId, notificationId, new Notification(title, body, type, callbackPath));
                }
                this.acknowledgeNotification(notificationId);
            }
        } catch (BCTokenException | JSONException | IOException | IllegalArgumentException ignore) {
            BCLog.e("BCTokenWebSocketManager", "WebSocket - Failed to handle charge");
        }
    }

    /**
     * Triggered by "bc_tx_id" rather than "meta", so nothing is stored or acknowledged. It always
     * replies on signed_tx when it gets that far.
     */
    final void handleSignatureRequest(JSONObject payload) {
        try {
            if (!payload.isNull("bc_tx_id")) {
                String bc_tx_id = payload.getString("bc_tx_id");
                long bc_tx_time = payload.getLong("bc_tx_time");
                String merchant_name = payload.getString("merchant_name");
                int total_amount = payload.getInt("total_amount");
                String currency = payload.getString("currency");
                String currency_symbol = payload.getString("currency_symbol");
                String bcCode = payload.getString("barcode");
                String token_gid = payload.getString("token_gid");
                // Taken before signing, so both reply types carry the time the request was
                // handled.
                long timeStamp = System.currentTimeMillis();
                // Each barcode can be used for one signature. It is removed before signing, so a
                // SigningException leaves it removed and sends no reply.
                if (this.notificationStore.hasToken(bcCode)) {
                    notificationStore.removeToken(bcCode);
                    // Fields are joined with ";", for example "tx1;5;Shop;1250;EUR;€"; the
                    // server's check depends on this exact order.
                    String data = bc_tx_id + ";" + bc_tx_time + ";" + merchant_name + ";" + total_amount + ";" + currency + ";" + currency_symbol;
                    byte[] signature = signData(data.getBytes(StandardCharsets.UTF_8));
                    // NO_WRAP keeps the Base64 signature on one line without line breaks.
                    String signatureString = Base64.encodeToString(signature, Base64.NO_WRAP);
                    this.sendSignedTransaction(bc_tx_id, signatureString, timeStamp);
                } else {
                    this.sendTransactionNotFound(bc_tx_id, timeStamp);
                }
            }
        } catch (JSONException | IOException | SigningException ignore) {
            BCLog.e("BCTokenWebSocketManager", "WebSocket - Failed to handle signature", ignore);
        }
    }

    /**
     * The burned card id comes from the "token" key, and a missing "final" counts as true.
     */
    final void handleTokenBurned(JSONObject payload) {
        try {
            if (!payload.isNull("meta")) {
                long notificationId = payload.getJSONObject("meta").getLong("id");
                BCLog.d("BCTokenWebSocketManager", "WebSocket - notification id: " + notificationId);
                // Store id
                notificationStore.setLastNotificationId(notificationId);

                String cardId = payload.getString("token");
                boolean isFinal = payload.optBoolean("final", true);
                if (notificationId >= 0 && this.paymentCallback != null) {
                    this.paymentCallback.onTokenBurned(cardId, isFinal);
                }
                this.acknowledgeNotification(notificationId);
            }
        } catch (BCTokenException | JSONException | IOException | IllegalArgumentException ignore) {
            BCLog.e("BCTokenWebSocketManager", "WebSocket - Failed to handle token burned message");
        }
    }

    /**
     * Asks the user to confirm a merchant token; the answer goes to merchant_tokens/confirm with
     * the token as the request's code.
     */
    final void handleMerchantTokenConfirmationRequest(JSONObject payload) {
        try {
            if (!payload.isNull("meta")) {
                long notificationId = payload.getJSONObject("meta").getLong("id");
                BCLog.d("BCTokenWebSocketManager", "WebSocket - notification id: " + notificationId);
                // Store id
                notificationStore.setLastNotificationId(notificationId);
                // cardId is passed to the callback twice. The PaymentConfirmationRequest uses
                // merchant_token as its code, with tips off and no tip hints.
                String cardId = payload.getString("card_id");
                PaymentConfirmationRequest request = new PaymentConfirmationRequest(payload.getString("merchant_token"),
                        payload.getInt("amount"), payload.getString("currency"), payload.getString("currency_symbol"),
                        payload.getString("merchant_name"), false, null);
                if (notificationId >= 0 && this.paymentCallback != null) {
                    this.paymentCallback.onRequestMerchantTokenConfirmation(cardId, notificationId, cardId, request);
                }
                this.acknowledgeNotification(notificationId);
            }
        } catch (BCTokenException | JSONException | IOException ignore) {
            BCLog.e("BCTokenWebSocketManager", "WebSocket - Failed to handle merchant token confirmation request");
        }
    }

    /**
     * Replays the events missed while disconnected, {"events":[[event, payload], ...]}, in the
     * order of their notification ids.
     */
    final void handleCachedEvents(JSONObject payload) {
        try {
            // Each entry must be a two-element array [eventName, payload]. A JSONException here or
            // in the loop stops all remaining events.
            JSONArray events = BCTokenWebSocketMappingKt.sortByMetaDataId(payload.getJSONArray("events"));
            for (int i = 0; i < events.length(); i++) {
                JSONObject eventPayload = events.getJSONArray(i).getJSONObject(1);
                // Names match the live channel events, but ping and signature are not replayed;
                // each replayed handler stores and acknowledges its id like a live event.
                switch (events.getJSONArray(i).getString(0)) {
                    case "charge": handleCharge(eventPayload); break;
                    case "order": handleApproval(eventPayload); break;
                    case "notification": handleNotification(eventPayload); break;
                    case "message": handleMessage(eventPayload); break;
                    case "token_burned": handleTokenBurned(eventPayload); break;
                    case "merchant_token_update": handleMerchantTokenUpdate(eventPayload); break;
                    case "merchant_token_confirmation_request": handleMerchantTokenConfirmationRequest(eventPayload); break;
                    default: BCLog.d("BCTokenWebSocketManager", "WebSocket - cached event skipped: " + events.getJSONArray(i).getString(0));
                }
            }
        } catch (JSONException ignore) {
            BCLog.e("BCTokenWebSocketManager", "WebSocket - Failed to handle cached events");
        }
    }

    @Override
    public void connect() {
        // Resets the shared counter before starting a fresh connection.
        reconnectAttempts = 0;
        this.connectSocket();
    }

    @Override
    public void disconnect(final boolean reconnect) {
        // Does nothing unless a connected socket exists, so calling it twice while teardown is
        // under way is a no-op once the socket reports disconnected.
        if (socket==null || !socket.isConnected()) {
            return;
        }
        BCLog.d("BCTokenWebSocketManager", "WebSocket - try to disconnect.");
        disconnectTimer = new Timer();
        // Forces teardown after 10 seconds in case the leave reply never arrives.
        disconnectTimer.schedule(new TokenWebSocketManagerImpl.DisconnectTask(reconnect), 10000L);
        new BCBackgroundTask() {
            @Override
            protected Object handleBackground(Object[] args) throws Exception {
                if (channel != null) {
                    // Both leave listeners receive the reconnect flag so they can finish the
                    // teardown the same way.
                    channel.leave()
                            .receive("ok", new LeaveOkListener(TokenWebSocketManagerImpl.this, reconnect))
                            .receive("error", new LeaveErrorListener(TokenWebSocketManagerImpl.this, reconnect));
                } else {
                    // Without a channel there is nothing to leave, so the socket is closed at
                    // once.
                    disconnectSocket(reconnect);
                }
                return true;
            }

            @Override
            protected void handleError(Exception e) {
                BCLog.e("BCTokenWebSocketManager", e.getMessage());
                // Failed leave attempts still tear the socket down.
                disconnectSocket(reconnect);
            }
            @Override
            protected void handleResult(Object result) {
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean isConnected() {
        // True only while a socket exists and reports itself connected.
        if (socket != null && socket.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public void setLanguage(BCLanguage language) {
        this.language = language;
    }

    @Override
    public void setClientCertificateSpec(String privateKeyAlias, String certificateAlias) {
        // Takes effect for the next Socket created and for every later signData call.
        this.certificateSpec = new BCRestRequestCertificateSpec(privateKeyAlias, certificateAlias);
    }

    void disconnectSocket(boolean reconnect) {
        // Cancelled first so the pending fallback does not repeat this teardown.
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
        try {
            // Cleared before the socket so the ack and signed_tx helpers stop pushing.
            channel = null;
            if (socket != null) {
                socket.removeAllChannels();
                socket.disconnect();
            }
            // Not reached if removeAllChannels or disconnect throws IOException; socket then keeps
            // its old reference.
            socket = null;
            BCLog.d("BCTokenWebSocketManager", "WebSocket - disconnected.");
        } catch (IOException ignore) {
            BCLog.e("BCTokenWebSocketManager", ignore.getMessage());
        }
        if (reconnect) {
            // connectSocket starts a new task unless the socket is still connected.
            this.connectSocket();
        }
    }

    /**
     * Handles the "order" event. A missing "accept_tips" counts as false, and a missing
     * "transaction_type" becomes UNKNOWN.name().
     */
    final void handleApproval(JSONObject payload) {
        try {
            if (!payload.isNull("meta")) {
                long notificationId = payload.getJSONObject("meta").getLong("id");
                BCLog.d("BCTokenWebSocketManager", "WebSocket - notification id: " + notificationId);
                // Store id
                notificationStore.setLastNotificationId(notificationId);
                boolean acceptTips = payload.optBoolean("accept_tips", false);
                int amount = payload.getInt("amount");
                String currency = payload.getString("currency");
                String currencySymbol = payload.getString("currency_symbol");
                String merchantName = payload.getString("merchant_name");
                String orderId = payload.getString("order_id");
                String code = payload.getString("code");
                String cardId = payload.getString("card_id");
                // The default "UNKNOWN" still resolves in transactionTypeOf, because the lookup
                // ignores case against the wire value "unknown".
                String transactionType = payload.optString("transaction_type", BCTransactionType.UNKNOWN.name());

                int[] tipHints = null;
                // An absent or null "tip_hints" leaves tipHints null; [100, 200] becomes
                // int[]{100, 200}, and a non-integer element throws JSONException.
                if (!payload.isNull("tip_hints")) {
                    JSONArray hints = payload.getJSONArray("tip_hints");
                    if (hints != null) {
                        tipHints = new int[hints.length()];
                        for (int i=0; i < hints.length(); i++) {
                            tipHints[i] = hints.getInt(i);
                        }
                    }
                }

                // An empty code skips the confirmation request, but the order is still
                // acknowledged below.
                if (!TextUtils.isEmpty(code) && notificationId >= 0 && this.paymentCallback != null) {
                    this.paymentCallback.onRequestPaymentConfirmation(cardId, notificationId, new PaymentConfirmationRequest(code, amount, currency, currencySymbol, merchantName, acceptTips, tipHints), transactionTypeOf(transactionType));
                }
                this.acknowledgeNotification(notificationId);
            }
        } catch (BCTokenException | JSONException | IOException ignore) {
            BCLog.e("BCTokenWebSocketManager", "WebSocket - Failed to handle approve");
        }
    }

    /**
     * Looks the type up by its wire value ("pos", "ecom", "vending", "unknown"); any other value is
     * UNKNOWN.
     */
    private static BCTransactionType transactionTypeOf(String value) {
        for (BCTransactionType type : BCTransactionType.values()) {
            // A null value never matches, because equalsIgnoreCase(null) is false, so it falls
            // through to UNKNOWN.
            if (type.getValue().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return BCTransactionType.UNKNOWN;
    }

    private void acknowledgeNotification(long notificationId) throws JSONException, IOException {
        // Builds {"notification_ids":[id]}, for example [42], one id per push.
        JSONArray ids = new JSONArray(new long[]{notificationId});
        JSONObject message = new JSONObject();
        message.put("notification_ids", ids);
        // Without a channel the ack is silently dropped, even though the id was already stored.
        if (channel != null) {
            channel.push("ack_notifications", message);
        }
    }

    /**
     * Success reply on signed_tx: {"bc_tx_id", "signature", "result":"ok", "timestamp"}.
     */
    private void sendSignedTransaction(String bcTxId, String signature, long timestamp) throws JSONException, IOException {
        JSONObject message = new JSONObject();
        message.put("bc_tx_id", bcTxId);
        message.put("signature", signature);
        message.put("result", "ok");
        message.put("timestamp", timestamp);
        if (channel != null) {
            channel.push("signed_tx", message);
        }
    }

    /**
     * Failure reply on the same signed_tx event, with "result":"error" and "code":"not_found" in
     * place of a signature.
     */
    private void sendTransactionNotFound(String bcTxId, long timestamp) throws JSONException, IOException {
        JSONObject message = new JSONObject();
        message.put("bc_tx_id", bcTxId);
        message.put("code", "not_found");
        message.put("result", "error");
        message.put("timestamp", timestamp);
        if (channel != null) {
            channel.push("signed_tx", message);
        }
    }

    /**
     * Runs connectSocket on the Timer thread; unlike connect, it leaves reconnectAttempts as it
     * is.
     */
    class ReconnectTask extends TimerTask {
        ReconnectTask() {
        }
        @Override
        public void run() {
            BCLog.d("BCTokenWebSocketManager", "WebSocket - Try reconnect.");
            connectSocket();
        }
    }

    /**
     * Fallback scheduled by disconnect; it carries that call's reconnect flag into
     * disconnectSocket.
     */
    class DisconnectTask extends TimerTask {

        boolean reconnect;

        protected DisconnectTask(boolean reconnect) {
            this.reconnect = reconnect;
        }

        @Override
        public void run() {
            disconnectSocket(reconnect);
        }

    }


    /**
     * Signs with SHA256withRSA (SHA256withECDSA for an EC key), using the private key stored in AndroidKeyStore under the client
     * certificate alias. setClientCertificateSpec must be called first. Any failure, including a
     * missing spec, becomes a SigningException.
     */
    protected byte[] signData(byte[] payload) throws SigningException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore must be loaded, with null parameters, before entries can be read.
            keyStore.load(null);

            KeyStore.Entry entry = keyStore.getEntry(certificateSpec.getClientCertificatePrivateKeyAlias(), null);
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                throw new SigningException("Token SDK: Not an instance of a PrivateKeyEntry.");
            }

            PrivateKey key = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            // An EC key selects SHA256withECDSA; every other key algorithm uses SHA256withRSA.
            Signature s = Signature.getInstance("EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA");
            s.initSign(key);
            s.update(payload);
            return s.sign();
        } catch (Exception e) {
            // The SigningException thrown above for a wrong entry type is caught here too and
            // wrapped, so callers always see this message.
            throw new SigningException("Token SDK: Failed to sign data with private key.", e);
        }
    }
}
