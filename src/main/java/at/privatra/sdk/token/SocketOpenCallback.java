/*
 * Runs when the socket reports it is open, and clears the static reconnect counter that the error
 * callback increments, so later errors get a fresh budget of retries.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.ISocketOpenCallback;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Socket;

class SocketOpenCallback implements ISocketOpenCallback {
    final TokenWebSocketManagerImpl manager;

    SocketOpenCallback(TokenWebSocketManagerImpl tokenWebSocketManager) {
        this.manager = tokenWebSocketManager;
    }

    @Override
    public void onOpen() {
        Socket socket = manager.socket;
        // The counter is reset only while the manager still holds a socket that reports itself
        // connected.
        if (socket != null && socket.isConnected()) {
            BCLog.d("BCTokenWebSocketManager", "WebSocket - connected, reset retry counter");
            TokenWebSocketManagerImpl.reconnectAttempts = 0;
        }
    }
}
