/*
 * Parses a tutorial page from JSON text. The page's fields are read by key, and each button's
 * value is read with getNullableString and then parsed again as JSON text by
 * BCTutorialPageButton's DTO fromJson. That parser resolves the button's action through
 * BCTokenDtoTutorialButtonAction.byValue.
 */
package at.privatra.sdk.token

import org.json.JSONObject

/**
 * One tutorial page as the server sends it; the buttons are nested objects.
 */
internal data class BCTokenDtoTutorialPage(
    val title: String?,
    val titleColor: String?,
    val message: String?,
    val imageUrl: String?,
    val fontColor: String?,
    val primaryButton: BCTokenDtoTutorialPageButton?,
    val secondaryButton: BCTokenDtoTutorialPageButton?
) {
    companion object {
        fun fromJson(json: String?): BCTokenDtoTutorialPage? {
            if (json == null) return null

            // Text that is not a JSON object throws JSONException here, so null is the only input
            // that returns null.
            val jo = JSONObject(json)
            return BCTokenDtoTutorialPage(
                title = jo.getNullableString("title"),
                titleColor = jo.getNullableString("title_color"),
                message = jo.getNullableString("message"),
                imageUrl = jo.getNullableString("image_url"),
                fontColor = jo.getNullableString("font_color"),
                primaryButton = BCTokenDtoTutorialPageButton.fromJson(jo.getNullableString("primary_button")),
                secondaryButton = BCTokenDtoTutorialPageButton.fromJson(jo.getNullableString("secondary_button"))
            )
        }
    }
}

internal data class BCTokenDtoTutorialPageButton(
    val title: String?,
    val backgroundColor: String?,
    val fontColor: String?,
    val url: String?,
    val action: BCTokenDtoTutorialButtonAction
) {
    companion object {
        /**
         * A missing action throws, like an unknown one.
         */
        fun fromJson(json: String?): BCTokenDtoTutorialPageButton? {
            if (json == null) return null

            val jo = JSONObject(json)
            // A button failure propagates out of the page's fromJson, so one bad button makes the
            // whole page fail to parse.
            return BCTokenDtoTutorialPageButton(
                title = jo.getNullableString("title"),
                backgroundColor = jo.getNullableString("background_color"),
                fontColor = jo.getNullableString("font_color"),
                url = jo.getNullableString("url"),
                action = BCTokenDtoTutorialButtonAction.byValue(jo.getString("action"))
            )
        }
    }
}

/**
 * byValue ignores case and throws NoSuchElementException for an unknown value.
 */
internal enum class BCTokenDtoTutorialButtonAction(val value: String) {
    NEXT("next"),
    SKIP("skip"),
    OPEN_URL("openUrl");

    companion object {
        /**
         * Compares against value rather than the constant name, so "OpenURL" resolves to OPEN_URL,
         * but "open_url" matches nothing and throws.
         */
        fun byValue(value: String): BCTokenDtoTutorialButtonAction =
            values().first { it.value.equals(value, true) }
    }
}
