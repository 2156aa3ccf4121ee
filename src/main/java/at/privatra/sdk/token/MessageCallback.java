/*
 * Logs each "message" channel event and hands its payload to the manager's handleMessage, which
 * stores it as a notification.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.IMessageCallback;

/**
 * @exclude
 */
class MessageCallback implements IMessageCallback {

    final TokenWebSocketManagerImpl.ManagerRef holder;

    MessageCallback(TokenWebSocketManagerImpl.ManagerRef holder) {
        this.holder = holder;
    }

    @Override
    public void onMessage(Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - on message: " + envelope.getPayload().toString());
        // Reaches the manager through the ManagerRef task that registered this callback.
        holder.owner.handleMessage(envelope.getPayload());
    }
}
