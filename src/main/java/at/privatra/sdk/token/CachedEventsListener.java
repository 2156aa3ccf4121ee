package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

/**
 * Logs "cached_events" channel events.
 */
class CachedEventsListener implements Lib__IMessageCallback {
    CachedEventsListener(TokenWebSocketManagerImpl.ManagerRef holder) {
        // only logs
    }

    @Override
    public void onMessage(Lib__Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - on cached events: " + envelope.getPayload().toString());
    }
}
