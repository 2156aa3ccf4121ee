/*
 * Logs each "token_burned" channel event and hands its payload to the manager's handleTokenBurned.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.IMessageCallback;

/**
 * @exclude
 */
class TokenBurnedCallback implements IMessageCallback {

    final TokenWebSocketManagerImpl.ManagerRef holder;

    TokenBurnedCallback(TokenWebSocketManagerImpl.ManagerRef holder) {
        this.holder = holder;
    }

    @Override
    public void onMessage(Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - on token burned: " + envelope.getPayload().toString());
        // The handler reads the card id from the payload's "token" key.
        holder.owner.handleTokenBurned(envelope.getPayload());
    }
}
