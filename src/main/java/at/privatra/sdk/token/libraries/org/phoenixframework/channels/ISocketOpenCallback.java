package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

/**
 * Told when the socket has opened.
 */
public interface ISocketOpenCallback {
    void onOpen();
}
