/*
 * Answers each ping message from the server by pushing a pong with the same payload back on the
 * manager's current channel.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Channel;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.IMessageCallback;

import java.io.IOException;

class PingMessageCallback implements IMessageCallback {
    final TokenWebSocketManagerImpl manager;

    PingMessageCallback(TokenWebSocketManagerImpl tokenWebSocketManager) {
        manager = tokenWebSocketManager;
    }

    @Override
    public void onMessage(Envelope envelope) {
        try {
            BCLog.d("BCTokenWebSocketManager", "WebSocket - on ping: " + envelope.getPayload().toString());
            // The channel is read into a local once, so the null check and the push use the same
            // reference; with no channel, the ping is only logged.
            Channel channel = manager.channel;
            if (channel != null) {
                channel.push("pong", envelope.getPayload());
            }
        } catch (IOException e) {
            // A failed push is only logged; nothing retries it.
            BCLog.e("BCTokenWebSocketManager", e.getMessage());
        }
    }
}
