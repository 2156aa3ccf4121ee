package at.privatra.sdk.core.network;

/**
 * Result of an asynchronous BCRestTemplate request, delivered on the main thread.
 */
public interface BCRestTemplateCallback {

    void onResult(BCRestResponse response);

    void onError(BCRestHttpRequestException error);
}
