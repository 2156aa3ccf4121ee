/*
 * Carries a REST request's parts from construction to the code that sends it; it makes no checks
 * and sets no defaults of its own. The four-argument constructor leaves the certificate spec null,
 * which makes the request a plain one.
 */
package at.privatra.sdk.core.network;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One REST request: a URL relative to the template's root (null for the root itself), its method,
 * headers, params and the client certificate of secure requests.
 */
public class BCRestRequest {

    private final String url;
    private final BCRestRequestMethod method;
    private final Map<String, String> headers;
    /**
     * A LinkedHashMap keeps the params in insertion order for whatever code serializes them.
     */
    private final LinkedHashMap<String, Object> params;
    private final BCRestRequestCertificateSpec certificateSpec;

    public BCRestRequest(String url, BCRestRequestMethod method, Map<String, String> headers,
                         LinkedHashMap<String, Object> params) {
        this(url, method, headers, params, null);
    }

    public BCRestRequest(String url, BCRestRequestMethod method, Map<String, String> headers,
                         LinkedHashMap<String, Object> params, BCRestRequestCertificateSpec certificateSpec) {
        this.url = url;
        this.method = method;
        // The maps are stored as given, not copied, so changes the caller makes later show through
        // the getters.
        this.headers = headers;
        this.params = params;
        this.certificateSpec = certificateSpec;
    }

    public String getUrl() {
        return url;
    }

    public BCRestRequestMethod getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public LinkedHashMap<String, Object> getParams() {
        return params;
    }

    public BCRestRequestCertificateSpec getCertificateSpec() {
        return certificateSpec;
    }
}
