/*
 * Turns each vending-machine step into one blocking REST call on a BCRestTemplate bound to an
 * environment and root URL. Every method puts its parameters into an insertion-ordered map, sends
 * it with requestSyncUseUrlParams, parses the body as a JSONObject and wraps it in a step-specific
 * response type. HTTP failures surface as BCRestHttpRequestException and unparsable bodies as
 * JSONException; both propagate to the caller. The session tasks call these methods from
 * handleBackground, so they run off the main thread.
 */
package at.privatra.sdk.bluetooth;

import android.content.Context;

import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;
import at.privatra.sdk.core.network.BCRestTemplate;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vending Machine Rest Client
 */
class VendingMachineRestClient {

    private BCRestTemplate restTemplate;

    /**
     * Constructor
     */
    public VendingMachineRestClient(Context context,
                                    BCBluetoothManager.Environment environment,
                                    String overrideStagingBaseEndpoint) {

        // The environment is mapped by enum name, so STAGING becomes
        // BCRestTemplate.Environment.valueOf("STAGING"), and a name the template enum lacks throws
        // IllegalArgumentException.
        restTemplate = BCRestTemplate.Builder.create(
                BCRestTemplate.Environment.valueOf(environment.name()));

        String rootUrl = this.resolveRootUrl(context, environment, overrideStagingBaseEndpoint);
        restTemplate.setRootUrl(rootUrl);

    }

    /**
     * Starts from the environment's own root URL. Only for STAGING with a non-null, non-empty
     * override is the configured staging base endpoint swapped for the override. String.replace
     * swaps every occurrence and leaves the URL unchanged if the endpoint does not occur in it;
     * other environments ignore the override.
     */
    private String resolveRootUrl(Context context, BCBluetoothManager.Environment environment,
                                  String overrideStagingBaseEndpoint) {
        String rootUrl = environment.getRestRootUrl(context);

        if (environment == BCBluetoothManager.Environment.STAGING) {
            if (overrideStagingBaseEndpoint != null && overrideStagingBaseEndpoint.length() > 0) {
                String stagingEndpoint = context.getString(R.string.privatra_sdk_bluetooth_base_endpoint_staging);
                rootUrl = rootUrl.replace(stagingEndpoint, overrideStagingBaseEndpoint);
            }
        }
        return rootUrl;
    }

    /**
     * Applies the same resolution as resolveRootUrl to the existing template, so the endpoint can
     * change without a new client; both copies of the rule must stay in step.
     */
    protected void updateRootUrl(Context context, BCBluetoothManager.Environment environment,
                                 String overrideStagingBaseEndpoint) {
        String rootUrl = environment.getRestRootUrl(context);
        if (environment == BCBluetoothManager.Environment.STAGING) {
            if (overrideStagingBaseEndpoint != null && overrideStagingBaseEndpoint.length() > 0) {
                String stagingEndpoint = context.getString(R.string.privatra_sdk_bluetooth_base_endpoint_staging);
                rootUrl = rootUrl.replace(stagingEndpoint, overrideStagingBaseEndpoint);
            }
        }
        restTemplate.setRootUrl(rootUrl);
    }

    /**
     * The device name is sent as ble_ssid to identify the machine, and the payload is the Base64
     * text built by the caller.
     */
    public StartSessionResponse startSession(String bleSsid, String payload)
            throws BCRestHttpRequestException, JSONException {

        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("ble_ssid", bleSsid);
        params.put("payload", payload);

        BCRestRequest request = new BCRestRequest("/api/start_session", BCRestRequestMethod.POST,
                null, params);
        BCRestResponse response = restTemplate.requestSyncUseUrlParams(request);

        JSONObject json = new JSONObject(response.getResponseBody());
        return new StartSessionResponse(json);
    }

    public VendingMachineResponse getVendingMachine(String bleSsid)
            throws BCRestHttpRequestException, JSONException {

        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("ble_ssid", bleSsid);

        BCRestRequest request = new BCRestRequest("/api/get_vending_machine",
                BCRestRequestMethod.GET, null, params);
        BCRestResponse response = restTemplate.requestSyncUseUrlParams(request);

        JSONObject json = new JSONObject(response.getResponseBody());
        // The requested ssid is passed into the response along with the parsed body.
        return new VendingMachineResponse(bleSsid, json);
    }

    /**
     * Returns the same response type as startPurchaseProducts.
     */
    public PaymentInitResponse initializePayment(String sessionUuid, String payload)
            throws BCRestHttpRequestException, JSONException {

        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("session_uuid", sessionUuid);
        params.put("payload", payload);

        BCRestRequest request = new BCRestRequest("/api/initialize_payment", BCRestRequestMethod.POST,
                null, params);
        BCRestResponse response = restTemplate.requestSyncUseUrlParams(request);

        JSONObject json = new JSONObject(response.getResponseBody());
        return new PaymentInitResponse(json);
    }

    public EndSessionResponse endSession(String sessionUuid, String payload)
            throws BCRestHttpRequestException, JSONException {

        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("session_uuid", sessionUuid);
        params.put("payload", payload);

        BCRestRequest request = new BCRestRequest("/api/end_session", BCRestRequestMethod.POST, null,
                params);
        BCRestResponse response = restTemplate.requestSyncUseUrlParams(request);

        JSONObject json = new JSONObject(response.getResponseBody());
        return new EndSessionResponse(json);
    }

    /**
     * Sends the same three parameters as finalizePayment, only to a different path, and returns
     * the same response type.
     */
    public FinalizePurchaseResponse finalizePurchaseProducts(String sessionUuid, String token,
                                                             String barcode) throws BCRestHttpRequestException, JSONException {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("session_uuid", sessionUuid);
        params.put("token", token);
        params.put("barcode", barcode);

        BCRestRequest request = new BCRestRequest("/api/finalize_purchase_products",
                BCRestRequestMethod.POST, null, params);
        BCRestResponse response = restTemplate.requestSyncUseUrlParams(request);

        JSONObject json = new JSONObject(response.getResponseBody());
        return new FinalizePurchaseResponse(json);
    }

    public PaymentInitResponse startPurchaseProducts(String sessionUuid, int productId)
            throws BCRestHttpRequestException, JSONException {

        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("session_uuid", sessionUuid);
        // The id is sent as its decimal text, so 42 becomes "42".
        params.put("product_id", "" + productId); // always string

        BCRestRequest request = new BCRestRequest("/api/start_purchase_products",
                BCRestRequestMethod.POST, null, params);
        BCRestResponse response = restTemplate.requestSyncUseUrlParams(request);

        JSONObject json = new JSONObject(response.getResponseBody());
        return new PaymentInitResponse(json);
    }

    public FinalizePurchaseResponse finalizePayment(String sessionUuid, String token,
                                                    String barcode) throws BCRestHttpRequestException, JSONException {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("session_uuid", sessionUuid);
        params.put("token", token);
        params.put("barcode", barcode);

        BCRestRequest request = new BCRestRequest("/api/finalize_payment",
                BCRestRequestMethod.POST, null, params);
        BCRestResponse response = restTemplate.requestSyncUseUrlParams(request);

        JSONObject json = new JSONObject(response.getResponseBody());
        return new FinalizePurchaseResponse(json);
    }

}
