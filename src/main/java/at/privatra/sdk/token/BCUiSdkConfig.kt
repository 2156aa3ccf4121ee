package at.privatra.sdk.token

import org.json.JSONObject

/**
 * The UI configuration the server sends with the wallet, kept as its JSON object.
 */
class BCUiSdkConfig private constructor(val values: JSONObject) {

    fun toJson(): String = values.toString()

    companion object {
        /**
         * Returns null for null input; text that is not a JSON object throws JSONException.
         */
        fun fromJson(json: String?): BCUiSdkConfig? = json?.let { BCUiSdkConfig(JSONObject(it)) }
    }
}
