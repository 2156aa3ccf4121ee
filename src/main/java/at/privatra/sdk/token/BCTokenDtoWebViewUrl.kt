package at.privatra.sdk.token

import org.json.JSONObject

internal data class BCTokenDtoWebViewUrl(
    val url: String
) {
    companion object {
        /**
         * Returns null for null input; a missing "url" throws JSONException.
         */
        fun fromJson(json: String?): BCTokenDtoWebViewUrl? {
            if (json == null) return null

            return BCTokenDtoWebViewUrl(url = JSONObject(json).getString("url"))
        }
    }
}
