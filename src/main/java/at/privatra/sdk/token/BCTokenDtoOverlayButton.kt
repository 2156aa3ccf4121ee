/*
 * Parses one overlay button from a JSON object string into a label, an action, a URL and a target.
 * The action and target strings are looked up only when their key is present and non-null. An
 * absent key yields null, while an unknown string throws from byValue.
 */
package at.privatra.sdk.token

import org.json.JSONObject

internal data class BCTokenDtoOverlayButton(
    val label: String?,
    val action: BCTokenDtoOverlayAction?,
    val url: String?,
    val target: BCTokenDtoOverlayTarget?
) {

    internal object JSON_FIELDS {
        const val LABEL = "label"
        const val ACTION = "action"
        const val URL = "url"
        const val TARGET = "target"
    }

    companion object {
        fun fromJson(json: String?): BCTokenDtoOverlayButton? {
            if (json == null) return null

            val jo = JSONObject(json)
            return BCTokenDtoOverlayButton(
                label = jo.optNullableString(JSON_FIELDS.LABEL),
                action = if (!jo.isNull(JSON_FIELDS.ACTION)) {
                    BCTokenDtoOverlayAction.byValue(jo.optNullableString(JSON_FIELDS.ACTION))
                } else {
                    null
                },
                url = jo.optNullableString(JSON_FIELDS.URL),
                target = if (!jo.isNull(JSON_FIELDS.TARGET)) {
                    // Matching ignores case, so "DeepLink" and "deeplink" both give DEEP_LINK.
                    BCTokenDtoOverlayTarget.byValue(jo.optNullableString(JSON_FIELDS.TARGET))
                } else {
                    null
                }
            )
        }
    }
}
