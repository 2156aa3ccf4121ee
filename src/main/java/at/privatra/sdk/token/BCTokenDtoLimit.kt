/*
 * Converts a limit, built from nested value and velocity parts and a per-transaction count, to and
 * from JSON text.
 */
package at.privatra.sdk.token

import org.json.JSONObject

internal data class BCTokenDtoLimit(
    val value: BCTokenDtoLimitValue?,
    val velocity: BCTokenDtoLimitVelocity?,
    val per_tx: Int
) {

    companion object {
        fun fromJson(json: String?): BCTokenDtoLimit? {
            if (json == null) return null

            val m = JSONObject(json)
            return BCTokenDtoLimit(
                value = BCTokenDtoLimitValue.fromJson(
                    m.optNullableString("value")
                ),
                velocity = BCTokenDtoLimitVelocity.fromJson(
                    m.optNullableString("velocity")
                ),
                per_tx = m.optInt("per_tx")
            )
        }
    }

    fun toJson(): String {
        val obj = JSONObject()
        // Nested parts are written as JSON text strings, not as nested objects. A null part is
        // passed to put as null, which makes org.json leave the key out.
        obj.put("value", value?.toJson())
        obj.put("velocity", velocity?.toJson())
        obj.put("per_tx", per_tx)
        return obj.toString()
    }
}
