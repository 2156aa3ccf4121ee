/*
 * Logs each "merchant_token_update" channel event and passes its payload to the manager's
 * handleMerchantTokenUpdate.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.IMessageCallback;

/**
 * @exclude
 */
class MerchantTokenUpdateCallback implements IMessageCallback {

    final TokenWebSocketManagerImpl.ManagerRef holder;

    MerchantTokenUpdateCallback(TokenWebSocketManagerImpl.ManagerRef holder) {
        this.holder = holder;
    }

    @Override
    public void onMessage(Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - on merchant token update: " + envelope.getPayload().toString());
        // The handler reads card_id, header_message, footer_message and state from this payload.
        holder.owner.handleMerchantTokenUpdate(envelope.getPayload());
    }
}
