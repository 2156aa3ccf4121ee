package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

/**
 * Receives the messages of one channel event, or the reply to one push.
 */
public interface IMessageCallback {
    void onMessage(Envelope envelope);
}
