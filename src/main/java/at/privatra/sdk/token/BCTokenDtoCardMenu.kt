/*
 * Parses card-menu JSON text into one wallet section and a list of card sections. Each section's
 * text is handed to BCTokenDtoCardMenuSection.fromJson. The card list comes from either a single
 * "card" entry or a "cards" array.
 */
package at.privatra.sdk.token

import org.json.JSONObject

/** Returns the value for [key] as a string, or null when the key is absent or holds JSON null. */
internal fun JSONObject.getNullableString(key: String): String? {
    // isNull covers both a missing key and JSON null, so neither case reaches getString.
    return if (isNull(key)) null else getString(key)
}

data class BCTokenDtoCardMenu(
    val walletSection: BCTokenDtoCardMenuSection?,
    val cardSection: List<BCTokenDtoCardMenuSection?>?
){
    companion object {
        fun fromJson(json: String?): BCTokenDtoCardMenu? {
            if (json == null) {
                return null;
            }

            val data = JSONObject(json)

            var section: BCTokenDtoCardMenuSection? = null
            var sectionList: List<BCTokenDtoCardMenuSection?>? = null

            section = BCTokenDtoCardMenuSection.fromJson(
                data.getNullableString("wallet")
            )

            // A "card" key wins over "cards", so when both are present the array is ignored. A
            // null "card" leaves cardSection null rather than an empty list.
            if (data.has("card")) {
                val card = BCTokenDtoCardMenuSection.fromJson(data.getNullableString("card"))

                if (card != null) {
                    sectionList = listOf(card)
                }

            } else if (data.has("cards")) {
                val cardsArray = data.getJSONArray("cards")
                val sections = ArrayList<BCTokenDtoCardMenuSection?>()
                for (i in 0..<cardsArray.length()) {
                    val sect = BCTokenDtoCardMenuSection.fromJson(
                        cardsArray.getString(i)
                    )
                    if (sect != null) {
                        sections.add(sect)
                    }
                }
                // An empty "cards" array gives an empty list, while a menu with neither key gives
                // null.
                sectionList = sections
            }

            return BCTokenDtoCardMenu(
                walletSection = section,
                cardSection = sectionList
            )
        }
    }


}
