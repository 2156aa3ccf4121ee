/*
 * Reads the status and message strings from a response body; an empty body, or a field that is
 * absent or JSON null, gives null, while malformed JSON throws JSONException.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to paying an order: its status and message.
 */
class ApproveResult {
    private final String status;
    private final String message;

    ApproveResult(BCRestResponse response) throws JSONException {
        JSONObject json = BaseResponse.bodyOf(response);
        status = BaseResponse.stringOf(json, "status");
        message = BaseResponse.stringOf(json, "message");
    }

    String status() {
        return status;
    }

    String message() {
        return message;
    }
}
