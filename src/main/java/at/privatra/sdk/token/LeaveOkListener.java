package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.IMessageCallback;

/**
 * Closes the socket once the channel is left, reconnecting if the disconnect asked for it.
 */
class LeaveOkListener implements IMessageCallback {
    final TokenWebSocketManagerImpl manager;
    final boolean reconnect;

    LeaveOkListener(TokenWebSocketManagerImpl manager, boolean reconnect) {
        this.manager = manager;
        this.reconnect = reconnect;
    }

    @Override
    public void onMessage(Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - channel left.");
        manager.disconnectSocket(reconnect);
    }
}
