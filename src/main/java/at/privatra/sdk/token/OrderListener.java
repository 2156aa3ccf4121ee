/*
 * Channel callback for order events: it logs the payload at debug level, then passes the same
 * payload to handleApproval. owner is read from the ManagerRef on every message, so the event goes
 * to whichever manager the ref holds at that moment.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.IMessageCallback;

/**
 * Routes "order" channel events, the payments waiting for approval, to the manager.
 */
class OrderListener implements IMessageCallback {
    final TokenWebSocketManagerImpl.ManagerRef holder;

    OrderListener(TokenWebSocketManagerImpl.ManagerRef holder) {
        this.holder = holder;
    }

    @Override
    public void onMessage(Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - on order: " + envelope.getPayload().toString());
        holder.owner.handleApproval(envelope.getPayload());
    }
}
