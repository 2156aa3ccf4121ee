package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web page the server hands out, such as onboarding or a portal screen.
 */
class OnboardingDto {
    private final String url;

    OnboardingDto(BCRestResponse response) throws JSONException {
        JSONObject json = BaseResponse.bodyOf(response);
        url = BaseResponse.stringOf(json, "url");
    }

    String url() {
        return url;
    }
}
