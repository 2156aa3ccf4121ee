/*
 * Holds four integer limit fields and converts them to and from flat JSON text.
 */
package at.privatra.sdk.token

import org.json.JSONObject

data class BCTokenDtoLimitValue(
    val p1w: Int,
    val p1d: Int,
    val p4d: Int,
    val p10d: Int
) {

    companion object {
        fun fromJson(json: String?): BCTokenDtoLimitValue? {
            if (json == null) return null

            val m = JSONObject(json)
            // optInt turns any missing or non-numeric field into 0, and toJson always writes all
            // four keys, so such fields come back as explicit zeros.
            return BCTokenDtoLimitValue(
                p1w = m.optInt("p1w"),
                p1d = m.optInt("p1d"),
                p4d = m.optInt("p4d"),
                p10d = m.optInt("p10d")
            )
        }
    }


    fun toJson(): String {
        val obj = JSONObject()
        obj.put("p1w", p1w)
        obj.put("p1d", p1d)
        obj.put("p4d", p4d)
        obj.put("p10d", p10d)
        return obj.toString()
    }
}
