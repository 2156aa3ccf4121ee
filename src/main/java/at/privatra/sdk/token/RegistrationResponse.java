/*
 * Parses the wallet registration body once, at construction, through the BaseResponse helpers and
 * keeps the access token and privatra id for the getters. A JSONException from parsing propagates,
 * so no object is created.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The registered wallet: its access token (a JWT) and privatra id.
 */
class RegistrationResponse {
    private final String accessToken;
    private final String privaTraId;

    RegistrationResponse(BCRestResponse response) throws JSONException {
        JSONObject json = BaseResponse.bodyOf(response);
        accessToken = BaseResponse.stringOf(json, "access_token");
        privaTraId = BaseResponse.stringOf(json, "privatra_id");
    }

    String getAccessToken() {
        return accessToken;
    }

    String getPrivaTraId() {
        return privaTraId;
    }
}
