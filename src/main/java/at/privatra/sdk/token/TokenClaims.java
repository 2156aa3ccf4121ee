/*
 * Holds the top-level members of a decoded JWT payload as a name-to-value map. JwtParser builds
 * it, and callers look claims up by name.
 */
package at.privatra.sdk.token;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class TokenClaims {

    private Map<String, Object> claims;

    protected TokenClaims(String data) throws JSONException, JwtException {
        // Only the first and last characters are checked, so text like " {}" with a leading space
        // throws JwtException. Malformed JSON between the braces throws JSONException instead.
        if (data.startsWith("{") && data.endsWith("}")) {
            claims = new HashMap<>();
            JSONObject payloadObj = new JSONObject(data);
            Iterator<String> iter = payloadObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // Values keep their org.json types, so a JSON null is stored as JSONObject.NULL
                // and not as Java null.
                claims.put(key, payloadObj.get(key));
            }
        } else {
            throw new JwtException("The header json string doesn't have a valid JSON format.");
        }
    }

    protected Object getClaim(String name) {
        // Returns null for a claim that is not present.
        return claims.get(name);
    }
}
