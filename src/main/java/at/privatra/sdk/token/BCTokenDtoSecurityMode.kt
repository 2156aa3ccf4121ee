/*
 * Reads a single optional mode string from a JSON object string and answers whether it is the
 * signature mode.
 */
package at.privatra.sdk.token

import org.json.JSONObject

internal data class BCTokenDtoSecurityMode(
    val mode: String?
) {
    internal object JSON_FIELDS {
        const val MODE = "mode"
    }

    companion object {
        fun fromJson(json: String?): BCTokenDtoSecurityMode? {
            if (json == null) return null

            val jo = JSONObject(json)
            return BCTokenDtoSecurityMode(
                mode = jo.optNullableString(JSON_FIELDS.MODE)
            )
        }
    }

    /**
     * Unlike the enum lookups, this comparison is case-sensitive, so "Signature" or a null mode
     * gives false.
     */
    fun isSignature(): Boolean = mode == "signature"
}
