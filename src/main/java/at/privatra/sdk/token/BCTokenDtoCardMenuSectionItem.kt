/*
 * Maps one menu item's JSON text onto four optional fields read from "icon", "url", "label" and
 * "value". A key that is absent or JSON null yields null, and null input yields no item.
 */
package at.privatra.sdk.token

import org.json.JSONObject

data class BCTokenDtoCardMenuSectionItem(
    val iconUrl: String?,
    val menuItemUrl: String?,
    val label: String?,
    val value: String?
) {

    companion object {
        fun fromJson(json: String?): BCTokenDtoCardMenuSectionItem? {
            if (json == null) return null

            val m = JSONObject(json)
            return BCTokenDtoCardMenuSectionItem(
                iconUrl = m.getNullableString("icon"),
                menuItemUrl = m.getNullableString("url"),
                label = m.getNullableString("label"),
                value = m.getNullableString("value")
            )
        }
    }
}
