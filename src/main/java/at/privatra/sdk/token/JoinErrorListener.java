/*
 * Channel callback for a failed join: it writes the payload to the error log and changes no state.
 * The holder passed in is not kept, so no manager hears of the failure.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.IMessageCallback;

/**
 * Logs that joining the channel failed.
 */
class JoinErrorListener implements IMessageCallback {
    JoinErrorListener(TokenWebSocketManagerImpl.ManagerRef holder) {
        // only logs
    }

    @Override
    public void onMessage(Envelope envelope) {
        BCLog.e("BCTokenWebSocketManager", "WebSocket - failed to join the channel: " + envelope.getPayload());
    }
}
