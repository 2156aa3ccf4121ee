/*
 * Reads the url and message from the response to a posted QR code; each is null when it is absent
 * or JSON null.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a posted QR code.
 */
public class BCTokenQRCodeResponse {
    private final String url;
    private final String message;

    BCTokenQRCodeResponse(BCRestResponse response) throws JSONException {
        JSONObject json = BaseResponse.bodyOf(response);
        // getString also converts non-string values, so "url": 5 yields "5" rather than an error.
        url = json.isNull("url") ? null : json.getString("url");
        message = json.isNull("message") ? null : json.getString("message");
    }

    public String getUrl() {
        return url;
    }

    public String getMessage() {
        return message;
    }
}
