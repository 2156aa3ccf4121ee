package at.privatra.sdk.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the vending backend's answers: a JSON object, or {"error": "<message>"} when the
 * backend refuses the call. Payloads are Base64 text.
 */
abstract class BlueBuyResponse {

    BlueBuyResponse(JSONObject json) throws JSONException, BCRestBlueBuyStatusRestException {
        if (!json.isNull("error")) {
            throw new BCRestBlueBuyStatusRestException(json.getString("error"));
        }
    }
}
