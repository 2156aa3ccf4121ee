package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

/**
 * Told when the socket fails, with the reason.
 */
public interface IErrorCallback {
    void onError(String reason);
}
