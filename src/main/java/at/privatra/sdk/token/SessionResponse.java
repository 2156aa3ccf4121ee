package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;

/**
 * A barcode session: the current status of the card plus the wallet's privatra id.
 */
class SessionResponse extends CurrentStatusResponse {
    private final String privatraId;

    SessionResponse(BCRestResponse response) throws JSONException, TokenException {
        super(response);
        privatraId = stringOf(bodyOf(response), "privatra_id");
    }

    String getPrivatraId() {
        return privatraId;
    }
}
