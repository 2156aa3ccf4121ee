package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the responses built from a REST answer.
 */
abstract class BaseResponse {

    protected BaseResponse(BCRestResponse response) throws JSONException, TokenException {
        if (response == null) {
            throw new TokenException("Missing response.", null);
        }
    }

    /**
     * The body as a JSON object; an empty body gives an empty object.
     */
    static JSONObject bodyOf(BCRestResponse response) throws JSONException {
        String body = response.getResponseBody();
        return new JSONObject(body == null || body.isEmpty() ? "{}" : body);
    }

    static String stringOf(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }
}
