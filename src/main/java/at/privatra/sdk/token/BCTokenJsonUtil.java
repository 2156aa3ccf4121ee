/*
 * Builds JSON text by hand where key order matters, and reads JSON arrays into ChannelMessage
 * objects. toJsonObject writes a LinkedHashMap of BCJsonEntry values in insertion order, escaping
 * keys and string values and inserting object values raw. toJsonArray joins the toJson output of
 * each message. parseJsonArray creates one instance per array element through its no-argument
 * constructor and lets it read its own fields.
 */
package at.privatra.sdk.token;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class BCTokenJsonUtil {

    /**
     * Converts a {@link LinkedHashMap} to JSONObject string
     * to maintain the original order of the objects.
     *
     * @param jsonObjectMap the ordered entries
     * @return the JSON object string
     */
    protected static String toJsonObject(LinkedHashMap<String, BCJsonEntry> jsonObjectMap) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        boolean first = true;
        // Iteration follows insertion order; an empty map gives {}.
        for(Map.Entry<String, BCJsonEntry> entry : jsonObjectMap.entrySet()) {
            if(first) {
                first = false;
            } else {
                sb.append(",");
            }
            sb.append("\"");
            sb.append(escape(entry.getKey()));
            sb.append("\":");
            BCJsonEntry json = entry.getValue();
            if(!json.isObject()) {
                if(json.getValue() != null) {
                    sb.append("\"");
                }
            }
            // Object entries are inserted unescaped, so {"c":1} stays nested; a null value appends
            // the bare word null without quotes. Example: key a with string value x"y gives
            // "a":"x\"y".
            sb.append(json.isObject() || json.getValue() == null ? json.getValue() : escape(json.getValue()));
            if(!json.isObject()) {
                if(json.getValue() != null) {
                    sb.append("\"");
                }
            }
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Escapes quotes, backslashes and control characters, so a text stays one JSON string.
     */
    private static String escape(String text) {
        StringBuilder sb = new StringBuilder();
        // The text must be non-null, since toCharArray on null throws NullPointerException;
        // characters at or above 0x20, including non-ASCII ones, are copied unchanged.
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    protected static <T extends ChannelMessage> String toJsonArray(LinkedList<T> messages) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        boolean first = true;
        for(T message : messages) {
            if(first) {
                first = false;
            } else {
                sb.append(",");
            }
            // Each message's JSON is inserted as-is; an empty list gives [].
            sb.append(message.toJson());
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Parses a json array to a list of objects of class T.
     * T must extends {@link ChannelMessage}.
     *
     * @return LinkedList<T>
     * @throws TokenException if the array cannot be parsed
     */
    protected static <T extends ChannelMessage> LinkedList<T> parseJsonArray(Class<T> clz, String jsonArray) throws TokenException {
        try {
            LinkedList<T> slist = new LinkedList<>();
            JSONArray notifications = new JSONArray(jsonArray);
            for (int i = 0; i < notifications.length(); i++) {
                // Each element is turned back into text and parsed as an object, so an element
                // that is not a JSON object, such as 5, throws and fails the whole parse.
                String json = notifications.get(i).toString();
                // Needs an accessible no-argument constructor; any exception here or in handle is
                // wrapped in TokenException, and no partial list is returned.
                T notification = clz.newInstance();
                notification.handle(new JSONObject(json));
                slist.add(notification);
            }
            return slist;
        } catch (Exception e) {
            throw new TokenException("Failed to parse json array.", e);
        }
    }

    /**
     * Holds a value and a flag that tells toJsonObject either to quote and escape it (false) or to
     * insert it as raw JSON (true); the one-argument constructor makes a plain string entry.
     */
    protected static class BCJsonEntry {
        private String value;
        private boolean object;

        protected BCJsonEntry(String value) {
            this.value = value;
            object = false;
        }

        protected BCJsonEntry(String value, boolean object) {
            this.value = value;
            this.object = object;
        }

        public String getValue() {
            return value;
        }

        public boolean isObject() {
            return object;
        }
    }
}
