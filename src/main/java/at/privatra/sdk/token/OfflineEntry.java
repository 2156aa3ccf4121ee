package at.privatra.sdk.token;

import org.json.JSONObject;

/**
 * One barcode handed out for offline use, as the server sends it in "offline".
 */
class OfflineEntry extends ChannelMessage {
    private JSONObject json = new JSONObject();

    OfflineEntry() {
    }

    @Override
    void handle(JSONObject payload) {
        this.json = payload;
    }

    /**
     * The JSON text, so a list of entries stores as a JSON array.
     */
    @Override
    String toJson() {
        return json.toString();
    }

    String getBarcode() {
        return json.optString("barcode", null);
    }
}
