/*
 * Pulls loyalty_claim_token out of a response body through BaseResponse; a missing or null key, or
 * an empty body, yields null, and malformed JSON throws JSONException.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A claim token for a loyalty card.
 */
class BCTokenDtoLoyaltyClaimToken {
    private final String loyaltyClaimToken;

    BCTokenDtoLoyaltyClaimToken(BCRestResponse response) throws JSONException {
        JSONObject json = BaseResponse.bodyOf(response);
        loyaltyClaimToken = BaseResponse.stringOf(json, "loyalty_claim_token");
    }

    String getLoyaltyClaimToken() {
        return loyaltyClaimToken;
    }
}
