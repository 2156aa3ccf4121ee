package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

/**
 * Told when the socket has opened.
 */
public interface Lib__ISocketOpenCallback {
    void onOpen();
}
