/*
 * Holds a legal-document version with its terms and privacy URLs, and converts it to and from JSON
 * in which the two URLs sit in a nested "legal" object beside a top-level "version".
 */
package at.privatra.sdk.token

import org.json.JSONException
import org.json.JSONObject

////////////////////////////
// Structural data objects
////////////////////////////
data class BCLegal(
        val version: Int,
        @get:JvmName("getTermsAndConditionsUrl") val termsAndConditionsUrl: String,
        @get:JvmName("getDataPrivacyUrl") val dataPrivacyUrl: String) {
    /**
     * Builds the nested "legal" object first, so the output has the same shape that fromJson reads
     * back.
     */
    fun toJson(): String {
        val legal = JSONObject().apply {
            put("terms_and_conditions_url", termsAndConditionsUrl)
            put("data_privacy_url", dataPrivacyUrl)
        }
        return JSONObject().apply {
            put("version", version)
            put("legal", legal)
        }.toString()
    }

    companion object {

        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(json: String?): BCLegal? {
            return json?.let {
                val rootJson = JSONObject(it)
                val legalJson = rootJson.getJSONObject("legal")

                val version = rootJson.optInt("version")
                val termsAndConditionsUrl = legalJson.optString("terms_and_conditions_url")
                val dataPrivacyUrl = legalJson.optString("data_privacy_url")

                BCLegal(version, termsAndConditionsUrl, dataPrivacyUrl)
            }
        }
    }
}
