package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.IMessageCallback;

/**
 * Routes "merchant_token_confirmation_request" channel events to the manager that opened the
 * socket, and logs the payload first.
 */
class MerchantTokenConfirmationListener implements IMessageCallback {

    final TokenWebSocketManagerImpl.ManagerRef holder;

    MerchantTokenConfirmationListener(TokenWebSocketManagerImpl.ManagerRef holder) {
        this.holder = holder;
    }

    @Override
    public void onMessage(Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - on merchant token confirmation request: " + envelope.getPayload().toString());
        holder.owner.handleMerchantTokenConfirmationRequest(envelope.getPayload());
    }
}
