package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

/**
 * Forwards signature payloads from the channel to the manager.
 */
class SignatureMessageCallback implements Lib__IMessageCallback {
    final TokenWebSocketManagerImpl manager;

    SignatureMessageCallback(TokenWebSocketManagerImpl tokenWebSocketManager) {
        manager = tokenWebSocketManager;
    }

    @Override
    public void onMessage(Lib__Envelope envelope) {
        // The full payload is written to the debug log.
        BCLog.d("BCTokenWebSocketManager", "WebSocket - on signature: " + envelope.getPayload().toString());
        manager.handleSignatureRequest(envelope.getPayload());
    }
}
