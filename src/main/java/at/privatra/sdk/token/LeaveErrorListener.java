package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

/**
 * Logs that leaving the channel failed; the disconnect timer closes the socket.
 */
class LeaveErrorListener implements Lib__IMessageCallback {
    LeaveErrorListener(Object holder) {
        // only logs
    }

    @Override
    public void onMessage(Lib__Envelope envelope) {
        BCLog.e("BCTokenWebSocketManager", "WebSocket - failed to leave the channel: " + envelope.getPayload());
    }
}
