package at.privatra.sdk.token;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents any websocket channel message.
 */
abstract class ChannelMessage {

    /**
     * Gets the message name.
     * @return returns the message name as {@code String}
     */
    abstract String getName();

    /**
     * Handle the message.
     * @param payload of the websocket message
     * @throws JSONException when message has invalid json
     * @throws TokenException when message cannot be handled
     */
    abstract void handle(JSONObject payload) throws JSONException, TokenException;
}
