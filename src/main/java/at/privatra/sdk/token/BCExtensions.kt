package at.privatra.sdk.token

import org.json.JSONObject

/**
 * Return null instead of throwing exception when key is not present instead of just parsing it
 *
 * @param name The key for which we search value
 */
internal fun JSONObject.optNullableString(name: String): String? = try {
    this.getString(name)
} catch (e: Exception) {
    // Any exception maps to null, not just a missing key.
    null
}
