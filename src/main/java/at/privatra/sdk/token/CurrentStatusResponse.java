/*
 * Parses the body of a REST response into offline entries, an unread message count, a webview URL,
 * and the barcode and shortcode taken from a nested current object. Every value is read once in
 * the constructor and returned unchanged by the getters.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for CurrentStatus.
 */
class CurrentStatusResponse extends BaseResponse {
    private LinkedList<OfflineEntry> offlineItems;
    private String barcode;
    private String shortcode;
    private int unreadMessages;
    private String webviewUrl;

    protected CurrentStatusResponse(BCRestResponse response) throws JSONException, TokenException {
        super(response);

        // A null body leaves every reference field null and the unread count at 0.
        if (response.getResponseBody() != null) {
            JSONObject responseJson = new JSONObject(response.getResponseBody());
            if (!responseJson.isNull("offline")) {
                this.offlineItems = new LinkedList<>();
                this.offlineItems.addAll(BCTokenJsonUtil.parseJsonArray(OfflineEntry.class, responseJson.getJSONArray("offline").toString()));
            }
            if (!responseJson.isNull("unread_messages")) {
                // getInt accepts a number or a numeric string; any other value throws
                // JSONException, which aborts construction.
                this.unreadMessages = responseJson.getInt("unread_messages");
            }
            if (!responseJson.isNull("current")) {
                // The barcode and shortcode are read only from inside this nested object, and each
                // stays null when its key is missing or JSON null there.
                JSONObject current = responseJson.getJSONObject("current");
                if (!current.isNull("shortcode")) {
                    shortcode = current.getString("shortcode");
                }
                if (!current.isNull("barcode")) {
                    barcode = current.getString("barcode");
                }
            }
            if (!responseJson.isNull("webview_url")) {
                webviewUrl = responseJson.getString("webview_url");
            }
        }
    }

    protected String getBarcode() {
        return barcode;
    }

    protected LinkedList<OfflineEntry> getOfflineItems() {
        return offlineItems;
    }

    protected int getUnreadMessages() {
        return unreadMessages;
    }

    protected String getWebviewUrl() {
        return webviewUrl;
    }

    protected String getShortcode() {
        return shortcode;
    }
}
