/*
 * Logs each "notification" channel event and passes its payload to the manager's
 * handleNotification.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.IMessageCallback;

/**
 * @exclude
 */
class NotificationCallback implements IMessageCallback {

    final TokenWebSocketManagerImpl.ManagerRef holder;

    NotificationCallback(TokenWebSocketManagerImpl.ManagerRef holder) {
        this.holder = holder;
    }

    @Override
    public void onMessage(Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - on notification: " + envelope.getPayload().toString());
        // The handler needs title, body, card_id, type and callback_path in this payload.
        holder.owner.handleNotification(envelope.getPayload());
    }
}
