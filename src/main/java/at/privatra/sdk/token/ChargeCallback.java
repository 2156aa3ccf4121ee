/*
 * Logs each "charge" channel event and hands its payload to the manager's handleCharge.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.IMessageCallback;

/**
 * @exclude
 */
class ChargeCallback implements IMessageCallback {

    final TokenWebSocketManagerImpl.ManagerRef holder;

    ChargeCallback(TokenWebSocketManagerImpl.ManagerRef holder) {
        this.holder = holder;
    }

    @Override
    public void onMessage(Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - on charge: " + envelope.getPayload().toString());
        // holder.owner is the manager that started this ManagerRef, so the payload reaches that
        // manager's shared state.
        holder.owner.handleCharge(envelope.getPayload());
    }
}
