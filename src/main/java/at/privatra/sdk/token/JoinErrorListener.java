package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

/**
 * Logs that joining the channel failed.
 */
class JoinErrorListener implements Lib__IMessageCallback {
    JoinErrorListener(TokenWebSocketManagerImpl.ManagerRef holder) {
        // only logs
    }

    @Override
    public void onMessage(Lib__Envelope envelope) {
        BCLog.e("BCTokenWebSocketManager", "WebSocket - failed to join the channel: " + envelope.getPayload());
    }
}
