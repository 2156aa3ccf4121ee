package at.privatra.sdk.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {"payload": "<Base64>"}: the data that closes the session on the machine.
 */
class EndSessionResponse extends BlueBuyResponse {

    private final String payload;

    EndSessionResponse(JSONObject json) throws JSONException, BCRestBlueBuyStatusRestException {
        super(json);
        payload = json.getString("payload");
    }

    String getPayload() {
        return payload;
    }
}
