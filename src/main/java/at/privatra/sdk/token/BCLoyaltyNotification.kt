package at.privatra.sdk.token

import org.json.JSONException
import org.json.JSONObject

/**
 * A loyalty message received over the channel. It expires at "expires_at" (epoch milliseconds,
 * none when absent) and counts how often it was fetched in "fetched".
 */
class BCLoyaltyNotification @Throws(JSONException::class) constructor(json: JSONObject) {
    private val expiresAt: Long = json.optLong("expires_at", 0L)
    var fetchedEntries: Int = json.optInt("fetched", 0)
        private set

    val isExpired: Boolean
        get() = expiresAt > 0 && System.currentTimeMillis() > expiresAt

    fun incrementFetched() {
        fetchedEntries++
    }
}
