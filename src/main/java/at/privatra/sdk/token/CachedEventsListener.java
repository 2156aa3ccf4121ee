package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.IMessageCallback;

/**
 * Routes "cached_events" channel events, the events missed while disconnected, to the manager
 * that opened the socket, and logs the payload first.
 */
class CachedEventsListener implements IMessageCallback {

    final TokenWebSocketManagerImpl.ManagerRef holder;

    CachedEventsListener(TokenWebSocketManagerImpl.ManagerRef holder) {
        this.holder = holder;
    }

    @Override
    public void onMessage(Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - on cached events: " + envelope.getPayload().toString());
        holder.owner.handleCachedEvents(envelope.getPayload());
    }
}
