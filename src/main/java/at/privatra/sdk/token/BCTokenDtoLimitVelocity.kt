/*
 * Holds two integer limits keyed "p1h" and "p1d" and converts them to and from a JSON object
 * string. Both directions use the same JSON_FIELDS keys, so toJson output reads back unchanged.
 */
package at.privatra.sdk.token

import org.json.JSONObject

internal data class BCTokenDtoLimitVelocity(
    val p1h: Int,
    val p1d: Int
) {
    internal object JSON_FIELDS {
        const val HOURLY_LIMIT = "p1h"
        const val DAILY_LIMIT = "p1d"
    }

    companion object {
        fun fromJson(json: String?): BCTokenDtoLimitVelocity? {
            if (json == null) return null

            val jo = JSONObject(json)
            // A missing key, or a value that is not a number, becomes 0, so an absent limit looks
            // the same as a zero limit.
            return BCTokenDtoLimitVelocity(
                p1h = jo.optInt(JSON_FIELDS.HOURLY_LIMIT, 0),
                p1d = jo.optInt(JSON_FIELDS.DAILY_LIMIT, 0)
            )
        }
    }

    fun toJson(): String {
        val jo = JSONObject()
        jo.put(JSON_FIELDS.HOURLY_LIMIT, p1h)
        jo.put(JSON_FIELDS.DAILY_LIMIT, p1d)

        return jo.toString()
    }
}
