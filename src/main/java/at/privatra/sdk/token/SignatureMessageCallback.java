/*
 * Logs each signature message that arrives on the channel and passes its payload unchanged to the
 * manager's signature handler, which does all further processing.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.IMessageCallback;

class SignatureMessageCallback implements IMessageCallback {
    final TokenWebSocketManagerImpl manager;

    SignatureMessageCallback(TokenWebSocketManagerImpl tokenWebSocketManager) {
        manager = tokenWebSocketManager;
    }

    @Override
    public void onMessage(Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - on signature: " + envelope.getPayload().toString());
        manager.handleSignatureRequest(envelope.getPayload());
    }
}
