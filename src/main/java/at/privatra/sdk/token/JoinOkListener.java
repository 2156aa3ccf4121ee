/*
 * Channel callback for a successful join that only writes a debug line. It ignores the payload and
 * does not keep the holder it is given, so no manager is notified.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.IMessageCallback;

/**
 * Logs that the channel was joined.
 */
class JoinOkListener implements IMessageCallback {
    JoinOkListener(TokenWebSocketManagerImpl.ManagerRef holder) {
        // only logs
    }

    @Override
    public void onMessage(Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - channel joined.");
    }
}
