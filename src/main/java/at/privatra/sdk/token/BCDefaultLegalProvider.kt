package at.privatra.sdk.token

import org.json.JSONException

/**
 * The default legal provider which provides URL to the generic legal information
 */
class BCDefaultLegalProvider : BCCustomLegalProvider {
    /**
     * Parse response and get [BCLegal] object
     */
    @Throws(JSONException::class)
    override fun mapLegalUrlResponse(response: String): BCLegal =
        BCLegal.fromJson(response) ?: throw Exception("Failed to map legal response.")

    /**
     * Get URL to fetch legal information or null if information is available locally
     */
    override fun getLegalUrl(): String? = "https://assets-sdk.example/meta.json"
}
