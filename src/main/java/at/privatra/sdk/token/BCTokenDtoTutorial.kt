/*
 * Builds a tutorial from a JSON object string. Each element of the pages array is turned back into
 * text and handed to BCTokenDtoTutorialPage.fromJson. The two pagination color strings are read
 * from the same object.
 */
package at.privatra.sdk.token

import java.util.LinkedList
import org.json.JSONObject

/**
 * Tutorial pages together with the pagination indicator colors, parsed from JSON.
 */
internal data class BCTokenDtoTutorial(
    val pages: LinkedList<BCTokenDtoTutorialPage>,
    val paginationPrimaryColor: String?,
    val paginationSecondaryColor: String?
) {

    internal object JSON_FIELDS {
        const val PAGES = "pages"
        const val PAGINATION_INDICATOR_PRIMARY_COLOR = "pagination_indicator_primary_color"
        const val PAGINATION_INDICATOR_SECONDARY_COLOR = "pagination_indicator_secondary_color"
    }

    companion object {
        fun fromJson(json: String?): BCTokenDtoTutorial? {
            if (json == null) return null

            val jo = JSONObject(json)
            val pages = LinkedList<BCTokenDtoTutorialPage>()

            // getJSONArray throws JSONException when "pages" is missing or not an array. So,
            // unlike the other DTOs here, a tutorial without pages fails rather than parsing; an
            // empty array gives an empty list.
            jo.getJSONArray(JSON_FIELDS.PAGES).let { ja ->
                for (i in 0 until ja.length()) {
                    BCTokenDtoTutorialPage.fromJson(ja.get(i).toString())?.let {
                        pages.add(i, it)
                    }
                }
            }

            val paginationPrimaryColor =
                jo.getNullableString(JSON_FIELDS.PAGINATION_INDICATOR_PRIMARY_COLOR)

            val paginationSecondaryColor =
                jo.getNullableString(JSON_FIELDS.PAGINATION_INDICATOR_SECONDARY_COLOR)

            return BCTokenDtoTutorial(
                pages = pages,
                paginationPrimaryColor = paginationPrimaryColor,
                paginationSecondaryColor = paginationSecondaryColor
            )
        }
    }
}
