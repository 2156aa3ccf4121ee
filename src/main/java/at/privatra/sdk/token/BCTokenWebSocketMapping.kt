/*
 * Reorders a batch of websocket messages, each one a JSON array, by the numeric id at element 1
 * under meta.id, and returns the result as a new JSONArray.
 */
package at.privatra.sdk.token

import org.json.JSONArray

/**
 * Every entry must itself be a JSONArray, or getJSONArray throws. For example, entries with ids 7
 * and 3 come out as 3 then 7.
 */
internal fun JSONArray.sortByMetaDataId(): JSONArray {
    return JSONArray(
        mutableListOf<JSONArray>().apply {
            for (i in 0 until this@sortByMetaDataId.length()) {
                this.add(this@sortByMetaDataId.getJSONArray(i))
            }
            // A batch with zero or one entries is copied into the new array unchanged.
            if (this.size > 1) {
                this.sortWith { jsonArrayA, jsonArrayB ->
                    // the element's position in the batch is the fallback when no meta id is present
                    var transmissionIndexA = indexOf(jsonArrayA).toLong()
                    // Any failure leaves the fallback index in place, such as a missing element 1,
                    // a missing meta object or a non-numeric id.
                    try {
                        transmissionIndexA = jsonArrayA.getJSONObject(1).getJSONObject("meta").getLong("id")
                    } catch (e: Exception) {
                    }
                    var transmissionIndexB = indexOf(jsonArrayB).toLong()
                    try {
                        transmissionIndexB = jsonArrayB.getJSONObject(1).getJSONObject("meta").getLong("id")
                    } catch (e: Exception) {
                    }
                    transmissionIndexA.compareTo(transmissionIndexB)
                }
            }
        }
    )
}
