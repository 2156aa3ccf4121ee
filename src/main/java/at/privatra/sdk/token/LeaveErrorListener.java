package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.IMessageCallback;

/**
 * Closes the socket when leaving the channel failed, reconnecting if the disconnect asked for it.
 */
class LeaveErrorListener implements IMessageCallback {
    final TokenWebSocketManagerImpl manager;
    final boolean reconnect;

    LeaveErrorListener(TokenWebSocketManagerImpl manager, boolean reconnect) {
        this.manager = manager;
        this.reconnect = reconnect;
    }

    @Override
    public void onMessage(Envelope envelope) {
        BCLog.e("BCTokenWebSocketManager", "WebSocket - failed to leave the channel: " + envelope.getPayload());
        manager.disconnectSocket(reconnect);
    }
}
