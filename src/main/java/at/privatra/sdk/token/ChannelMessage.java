package at.privatra.sdk.token;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents any websocket channel message.
 */
abstract class ChannelMessage {

    /**
     * Gets the message as JSON text.
     * @return returns the message as JSON {@code String}
     */
    abstract String toJson();

    /**
     * Handle the message.
     * @param payload of the websocket message
     * @throws JSONException when message has invalid json
     * @throws TokenException when message cannot be handled
     */
    abstract void handle(JSONObject payload) throws JSONException, TokenException;
}
