package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Phoenix channels message: topic, event, payload and the reference that ties a reply to its
 * push. On the wire it is the JSON object {"topic", "event", "payload", "ref"}.
 */
public class Envelope {

    private final String topic;
    private final String event;
    private final JSONObject payload;
    private final String ref;

    Envelope(String topic, String event, JSONObject payload, String ref) {
        this.topic = topic;
        this.event = event;
        this.payload = payload == null ? new JSONObject() : payload;
        this.ref = ref;
    }

    static Envelope fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        return new Envelope(json.optString("topic", null), json.optString("event", null),
                json.optJSONObject("payload"), json.isNull("ref") ? null : json.getString("ref"));
    }

    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("topic", topic);
        json.put("event", event);
        json.put("payload", payload);
        json.put("ref", ref == null ? JSONObject.NULL : ref);
        return json.toString();
    }

    public JSONObject getPayload() {
        return payload;
    }

    String getTopic() {
        return topic;
    }

    String getEvent() {
        return event;
    }

    String getRef() {
        return ref;
    }

    /**
     * The status of a reply ("ok", "error"), or null for other messages.
     */
    String getReplyStatus() {
        return payload.optString("status", null);
    }
}
