package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

/**
 * Logs that the channel was left; the disconnect timer closes the socket.
 */
class LeaveOkListener implements Lib__IMessageCallback {
    LeaveOkListener(Object holder) {
        // only logs
    }

    @Override
    public void onMessage(Lib__Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - channel left.");
    }
}
