package at.privatra.sdk.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {"payload": "<Base64>"}: the vend command for the machine once the payment is done.
 */
class FinalizePurchaseResponse extends BlueBuyResponse {

    private final String payload;

    FinalizePurchaseResponse(JSONObject json) throws JSONException, BCRestBlueBuyStatusRestException {
        super(json);
        payload = json.getString("payload");
    }

    String getPayload() {
        return payload;
    }
}
