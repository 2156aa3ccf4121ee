package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

/**
 * Closes the socket once the channel is left, reconnecting if the disconnect asked for it.
 */
class LeaveOkListener implements Lib__IMessageCallback {
    final TokenWebSocketManagerImpl manager;
    final boolean reconnect;

    LeaveOkListener(TokenWebSocketManagerImpl manager, boolean reconnect) {
        this.manager = manager;
        this.reconnect = reconnect;
    }

    @Override
    public void onMessage(Lib__Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - channel left.");
        manager.disconnectSocket(reconnect);
    }
}
