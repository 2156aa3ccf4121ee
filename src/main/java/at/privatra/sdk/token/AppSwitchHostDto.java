/*
 * Reads a retailer's name and url from a REST response body into a BCRetailer; absent or JSON-null
 * fields become null, and a body that is not JSON throws JSONException.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app-switch host of a retailer.
 */
class AppSwitchHostDto {
    private final BCRetailer retailer;

    AppSwitchHostDto(BCRestResponse response) throws JSONException {
        JSONObject json = BaseResponse.bodyOf(response);
        retailer = new BCRetailer(BaseResponse.stringOf(json, "name"), BaseResponse.stringOf(json, "url"));
    }

    BCRetailer retailer() {
        return retailer;
    }
}
