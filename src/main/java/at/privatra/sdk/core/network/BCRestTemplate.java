package at.privatra.sdk.core.network;

import android.util.Log;

/**
 * HTTPS REST client of the SDK. Relative request URLs are joined to the root URL.
 */
public interface BCRestTemplate {

    void cancelRequest(BCRestRequest request);

    /**
     * Sends the request's params as a JSON body; the callback runs on the main thread.
     */
    void request(BCRestRequest request, BCRestTemplateCallback callback);

    /**
     * Like request, over the SDK's TLS 1.2 socket factory with the request's client certificate.
     */
    void requestSecure(BCRestRequest request, BCRestTemplateCallback callback);

    BCRestResponse requestSecureSync(BCRestRequest request) throws BCRestHttpRequestException;

    BCRestResponse requestSync(BCRestRequest request) throws BCRestHttpRequestException;

    /**
     * Sends the request's params in the URL query instead of a JSON body.
     */
    BCRestResponse requestSyncUseUrlParams(BCRestRequest request) throws BCRestHttpRequestException;

    void setRootUrl(String rootUrl);

    enum Environment {
        PRODUCTION,
        SANDBOX,
        STAGING;

        int getLogLevel() {
            switch (this) {
                case SANDBOX:
                case STAGING:
                    return Log.DEBUG;
                default:
                    // above every android.util.Log level, so nothing gets logged
                    return 9;
            }
        }
    }

    class Builder {

        private Builder() {
        }

        public static BCRestTemplate create(Environment environment) {
            return new BCRestTemplateImpl(environment);
        }
    }
}
