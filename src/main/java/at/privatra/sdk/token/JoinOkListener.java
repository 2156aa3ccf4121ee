package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

/**
 * Logs that the channel was joined.
 */
class JoinOkListener implements Lib__IMessageCallback {
    JoinOkListener(TokenWebSocketManagerImpl.ManagerRef holder) {
        // only logs
    }

    @Override
    public void onMessage(Lib__Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - channel joined.");
    }
}
