/*
 * Checks a compact JWT's shape and turns its payload into TokenClaims. It splits the token into
 * three dot-separated parts and requires the header to decode to a brace-delimited JSON object.
 * The decoded payload is parsed into TokenClaims, which getPayload returns.
 */
package at.privatra.sdk.token;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

class JwtParser {

    private TokenClaims payload;

    protected JwtParser(String token) throws JwtException {
        this.parseToken(token);
    }

    private void parseToken(String token) throws JwtException {
        // String.split drops trailing empty strings, so "a.b." gives two parts and is rejected,
        // while "a.b.c" gives three; a null token throws NullPointerException here.
        String[] parts = token.split("\\.");

        if (parts.length != 3 ) {
            throw new JwtException("Invalid number of token parts.");
        }

        try {
            // Invalid Base64 in any part makes Base64.decode throw IllegalArgumentException, which
            // leaves the method as it is rather than as a JwtException.
            String header = new String(Base64.decode(parts[0], Base64.URL_SAFE), StandardCharsets.UTF_8);
            if (header.startsWith("{") && header.endsWith("}")) {
                JSONObject headerObj = new JSONObject(header);
                if (!headerObj.isNull("typ")) {
                    headerObj.getString("typ");
                }
                if (!headerObj.isNull("alg")) {
                    headerObj.getString("alg");
                }
            } else {
                throw new JwtException("The header json string doesn't have a valid JSON format.");
            }
            String payloadString = new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
            payload = new TokenClaims(payloadString);

        } catch (JSONException e) {
            // Any JSONException from the header or from TokenClaims becomes a JwtException with a
            // fixed message and no cause.
            throw new JwtException("Failed to decode JWT header and/or payload.");
        }
        String signedContent = String.format("%s.%s", parts[0], parts[1]);
        signedContent.getBytes(StandardCharsets.UTF_8);
        Base64.decode(parts[2], Base64.URL_SAFE);
    }

    protected TokenClaims getPayload() { return payload; }

}
