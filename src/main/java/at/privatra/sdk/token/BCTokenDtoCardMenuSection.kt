/*
 * Builds one menu section from JSON text. Scalar fields are read by key, and each entry of the
 * "items" object is parsed into an item stored under its name. The "items_order" array is copied
 * into a list that carries the display order the HashMap does not keep.
 */
package at.privatra.sdk.token

import org.json.JSONObject
import java.util.HashMap
import java.util.LinkedList

data class BCTokenDtoCardMenuSection(
    val label: String?,
    val privatraId: String?,
    val iconUrl: String?,
    val itemsOrder:  LinkedList<String>?,
    val items: HashMap<String, BCTokenDtoCardMenuSectionItem>?,
    val reference: String?,
    val limit: String?,
    val currencyCode: String?,
    val contractId: String?
){
    companion object {
        fun fromJson(json: String?): BCTokenDtoCardMenuSection? {
            if (json == null) return null

            val m = JSONObject(json)
            val label = m.getNullableString("label")
            val walletId = m.getNullableString("privatra_id")
            val iconUrl = m.getNullableString("icon")
            val reference = m.getNullableString("reference")
            val limit = m.getNullableString("limit")
            val currencyCode = m.getNullableString("currency")
            val contractId = m.getNullableString("contract_id")
            val items = HashMap<String, BCTokenDtoCardMenuSectionItem>()

            // Unlike the scalar fields, "items" and "items_order" are required, because
            // getJSONObject and getJSONArray throw JSONException when they are missing.
            val itemsMap = m.getJSONObject("items")

            for (k in itemsMap.keys()) {
                val item = BCTokenDtoCardMenuSectionItem.fromJson(
                    itemsMap.getString(k)
                )
                if (item != null) {
                    items[k] = item
                }
            }

            val itemsOrder = LinkedList<String>()

            val itemsOrderArray = m.getJSONArray("items_order")
            for (i in 0 until itemsOrderArray.length()) {
                // Inserting at index i is the same as appending, since the list already holds i
                // elements here. For example, ["b","a"] yields [b, a], and non-string entries are
                // stored through toString.
                itemsOrder.add(i, itemsOrderArray[i].toString())
            }


            return BCTokenDtoCardMenuSection(
                label = label,
                privatraId = walletId,
                iconUrl = iconUrl,
                itemsOrder = itemsOrder,
                items = items,
                reference = reference,
                limit = limit,
                currencyCode = currencyCode,
                contractId = contractId
            )
        }
    }


}
