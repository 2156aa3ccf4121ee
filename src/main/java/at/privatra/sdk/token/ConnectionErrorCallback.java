/*
 * Handles each socket error by scheduling a reconnect five seconds later on a new Timer thread.
 * Attempts are counted in a static counter on the manager, and once it reaches 48 further errors
 * are ignored until another part of the code resets it.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.IErrorCallback;

import java.util.Timer;

class ConnectionErrorCallback implements IErrorCallback {
    final TokenWebSocketManagerImpl manager;

    ConnectionErrorCallback(TokenWebSocketManagerImpl tokenWebSocketManager) {
        manager = tokenWebSocketManager;
    }

    @Override
    public void onError(String message) {
        // The counter is static, so it is shared by every manager instance.
        if (TokenWebSocketManagerImpl.reconnectAttempts < 48) {
            TokenWebSocketManagerImpl.reconnectAttempts++;
            BCLog.d("BCTokenWebSocketManager", "WebSocket - connection failed, connection attempts: " + TokenWebSocketManagerImpl.reconnectAttempts);

            // retry to connect after five seconds
            new Timer().schedule(manager.new ReconnectTask(), 5000);
        }
    }
}
