package at.privatra.sdk.token;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A card as the server describes it ("id", "state", "contract_id", optional "overlay" and
 * "limit"). The card store keeps its offline bookkeeping in the same object, so it is stored as
 * one JSON text.
 */
class CardDetail extends ChannelMessage {
    JSONObject json = new JSONObject();

    CardDetail() {
    }

    CardDetail(JSONObject json) throws JSONException {
        handle(json);
    }

    @Override
    void handle(JSONObject payload) throws JSONException {
        // every card needs its id
        payload.getString("id");
        this.json = payload;
    }

    @Override
    String toJson() {
        return json.toString();
    }

    String getId() {
        return json.optString("id");
    }
}
