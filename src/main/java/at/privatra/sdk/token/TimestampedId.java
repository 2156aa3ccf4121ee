/*
 * Holds an id and a timestamp as a channel message. handle fills them from an incoming JSON
 * object, and toJson writes them back in the short UTC date format; toString returns the same JSON
 * text.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCDateTimeUtil;

import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class to create a simple timestamped id object.
 */
class TimestampedId extends ChannelMessage {
    private String id;
    private Date timestamp;

    @SuppressWarnings("SameParameterValue")
    protected TimestampedId(String id, Date timestamp) {
        this.id = id;
        this.timestamp = timestamp;
    }

    /**
     * Both fields stay null until handle fills them from a message.
     */
    protected TimestampedId() {
    }

    @Override
    void handle(JSONObject message) throws JSONException {
        // A key that is missing or JSON null leaves the current value in place, so a partial
        // message updates only the fields it carries.
        if (!message.isNull("id")) {
            this.id = message.getString("id");
        }

        if (!message.isNull("timestamp")) {
            this.timestamp = BCDateTimeUtil.dateFromString(message.getString("timestamp"), BCDateTimeUtil.DATE_FORMAT_SHORT_UTC);
        }
    }

    @Override
    String toJson() {
        // A LinkedHashMap keeps insertion order, so the output always lists id before timestamp.
        LinkedHashMap<String, BCTokenJsonUtil.BCJsonEntry> entries = new LinkedHashMap<>();
        entries.put("id", new BCTokenJsonUtil.BCJsonEntry(this.id));
        entries.put("timestamp", new BCTokenJsonUtil.BCJsonEntry(BCDateTimeUtil.dateToString(this.timestamp, BCDateTimeUtil.DATE_FORMAT_SHORT_UTC)));

        return BCTokenJsonUtil.toJsonObject(entries);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
