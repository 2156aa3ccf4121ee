package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Channel;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

import java.io.IOException;

/**
 * Answers each server ping with a "pong" that echoes the same payload.
 */
class PingMessageCallback implements Lib__IMessageCallback {
    final TokenWebSocketManagerImpl manager;

    PingMessageCallback(TokenWebSocketManagerImpl tokenWebSocketManager) {
        manager = tokenWebSocketManager;
    }

    @Override
    public void onMessage(Lib__Envelope envelope) {
        try {
            BCLog.d("BCTokenWebSocketManager", "WebSocket - on ping: " + envelope.getPayload().toString());
            Lib__Channel channel = manager.channel;
            // If there is no channel, the ping goes unanswered. Push failures are only logged.
            if (channel != null) {
                channel.push("pong", envelope.getPayload());
            }
        } catch (IOException e) {
            BCLog.e("BCTokenWebSocketManager", e.getMessage());
        }
    }
}
