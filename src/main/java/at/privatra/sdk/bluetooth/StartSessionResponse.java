/*
 * Parses the backend's answer to the machine's welcome packet: the session id that later backend
 * calls use, and a Base64 payload. The base constructor rejects error answers first.
 */
package at.privatra.sdk.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {"session_uuid": "...", "payload": "<Base64>"}
 */
class StartSessionResponse extends BlueBuyResponse {

    private final String sessionUuid;
    private final String payload;

    StartSessionResponse(JSONObject json) throws JSONException, BCRestBlueBuyStatusRestException {
        super(json);
        sessionUuid = json.getString("session_uuid");
        payload = json.getString("payload");
    }

    String getSessionUuid() {
        return sessionUuid;
    }

    String getPayload() {
        return payload;
    }
}
