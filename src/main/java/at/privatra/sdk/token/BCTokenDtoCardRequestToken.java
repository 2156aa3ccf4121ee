/*
 * Extracts card_request_token from a response body; it is null when the key is absent or JSON null
 * or the body is empty, and a malformed body throws JSONException.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A claim token for the creation of a card.
 */
class BCTokenDtoCardRequestToken {
    private final String cardRequestToken;

    BCTokenDtoCardRequestToken(BCRestResponse response) throws JSONException {
        JSONObject json = BaseResponse.bodyOf(response);
        cardRequestToken = BaseResponse.stringOf(json, "card_request_token");
    }

    String getCardRequestToken() {
        return cardRequestToken;
    }
}
