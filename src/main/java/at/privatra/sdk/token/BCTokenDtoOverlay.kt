/*
 * Parses an overlay from a JSON object string into title, body, display strategy, appearance
 * delay, type and two optional buttons. Enum strings go through the matching byValue lookups and
 * buttons through BCTokenDtoOverlayButton.fromJson. An unknown enum string anywhere in this tree
 * makes the whole parse throw. A missing appearance delay becomes 2000.
 */
package at.privatra.sdk.token

import org.json.JSONObject

internal data class BCTokenDtoOverlay(
    val title: String?,
    val body: String?,
    val displayStrategy: BCTokenDtoOverlayDisplayStrategy?,
    val displayStrategyAppearanceDelay: Int,
    val type: BCTokenDtoOverlayType?,
    val primaryButton: BCTokenDtoOverlayButton?,
    val secondaryButton: BCTokenDtoOverlayButton?
) {

    internal object JSON_FIELDS {
        const val TITLE = "title"
        const val BODY = "body"
        const val DISPLAY_STRATEGY = "display_strategy"
        const val DISPLAY_STRATEGY_APPEARANCE_DELAY = "display_strategy_appearance_delay"
        const val TYPE = "type"
        const val PRIMARY_BUTTON = "primary_button"
        const val SECONDARY_BUTTON = "secondary_button"
    }

    companion object {
        fun fromJson(json: String?): BCTokenDtoOverlay? {
            if (json == null) return null

            val jo = JSONObject(json)
            return BCTokenDtoOverlay(
                title = jo.optNullableString(JSON_FIELDS.TITLE),
                body = jo.optNullableString(JSON_FIELDS.BODY),
                displayStrategy = if (!jo.isNull(JSON_FIELDS.DISPLAY_STRATEGY)) {
                    // Reached only when the key holds a non-null value. The value is cast to
                    // String and matched ignoring case, so "PaymentSuccess" gives PAYMENT_SUCCESS.
                    BCTokenDtoOverlayDisplayStrategy.byValue(jo.opt(JSON_FIELDS.DISPLAY_STRATEGY) as String?)
                } else {
                    // A missing or JSON-null strategy falls back to IMMEDIATE rather than null, so
                    // this parser never leaves displayStrategy null.
                    BCTokenDtoOverlayDisplayStrategy.IMMEDIATE
                },
                displayStrategyAppearanceDelay = jo.optInt(
                    JSON_FIELDS.DISPLAY_STRATEGY_APPEARANCE_DELAY,
                    2_000
                ),
                type = if (!jo.isNull(JSON_FIELDS.TYPE)) {
                    BCTokenDtoOverlayType.byValue(jo.optNullableString(JSON_FIELDS.TYPE))
                } else {
                    null
                },
                primaryButton = if (!jo.isNull(JSON_FIELDS.PRIMARY_BUTTON)) {
                    // The nested button value is passed on as a string and parsed again as its own
                    // object. A missing or null key leaves the button null.
                    BCTokenDtoOverlayButton.fromJson(jo.optNullableString(JSON_FIELDS.PRIMARY_BUTTON))
                } else {
                    null
                },
                secondaryButton = if (!jo.isNull(JSON_FIELDS.SECONDARY_BUTTON)) {
                    BCTokenDtoOverlayButton.fromJson(jo.optNullableString(JSON_FIELDS.SECONDARY_BUTTON))
                } else {
                    null
                }
            )
        }
    }
}
