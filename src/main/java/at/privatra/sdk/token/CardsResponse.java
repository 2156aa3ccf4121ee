/*
 * Parses the body of a REST response into a list of card details plus several URLs, display flags
 * and a UI config, after the base class has handled the response itself. All values are read once
 * in the constructor and only exposed through getters. Keys that are missing or JSON null leave
 * the reference fields null. When a body is present, the two show flags default to true and the
 * text provider flag defaults to false.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response containing the cards and card related settings.
 */
class CardsResponse extends BaseResponse {
    private LinkedList<CardDetail> cards;
    private String newCardUrl;
    private String webviewUrl;
    private String newWebviewUrl;
    private boolean showDefaultCard;
    private boolean showCardSettingsIcon;
    private BCUiSdkConfig uiSdkConfig;
    private boolean enableExtendedCustomTextProvider;

    protected CardsResponse(BCRestResponse response) throws JSONException, TokenException {
        super(response);

        // A null body skips all parsing, so every reference field stays null and every boolean
        // stays false, including the two show flags that default to true when a body exists.
        if (response.getResponseBody() != null) {
            JSONObject json = new JSONObject(response.getResponseBody());
            if (!json.isNull("cards")) {
                this.cards = new LinkedList<>();
                // The array is turned back into text and handed to the shared JSON helper, which
                // builds the CardDetail objects; the helper's TokenException propagates out of the
                // constructor.
                this.cards.addAll(BCTokenJsonUtil.parseJsonArray(CardDetail.class, json.getJSONArray("cards").toString()));
            }
            if (!json.isNull("new_card_url")) {
                this.newCardUrl = json.getString("new_card_url");
            }
            if (!json.isNull("webview_url")) {
                webviewUrl = json.getString("webview_url");
            }
            if (!json.isNull("new_webview_url")) {
                newWebviewUrl = json.getString("new_webview_url");
            }
            showDefaultCard = json.optBoolean("show_default_card", true);
            showCardSettingsIcon = json.optBoolean("show_card_settings_icon", true);
            if (!json.isNull("ui_sdk_config")) {
                // The config is handed to the factory as text, not as a parsed JSON object.
                String configStr = json.getString("ui_sdk_config");
                uiSdkConfig = BCUiSdkConfig.Companion.fromJson(configStr);
            }
            enableExtendedCustomTextProvider = json.optBoolean("enable_extended_custom_text_provider", false);
        }
    }

    protected String getNewWebviewUrl() {
        return newWebviewUrl;
    }

    protected LinkedList<CardDetail> getCards() {
        return cards;
    }

    protected String getNewCardUrl() {
        return newCardUrl;
    }

    protected String getWebviewUrl() {
        return webviewUrl;
    }

    protected boolean isShowDefaultCard() {
        return showDefaultCard;
    }

    protected boolean isShowCardSettingsIcon() {
        return showCardSettingsIcon;
    }

    protected BCUiSdkConfig getUiSdkConfig() {
        return uiSdkConfig;
    }

    protected boolean isExtendedCustomTextProviderEnabled() {
        return enableExtendedCustomTextProvider;
    }
}
