/*
 * Lists the targets an overlay button can name, each tied to a JSON string. byValue maps such
 * strings back ignoring case and returns null for null input.
 */
package at.privatra.sdk.token

enum class BCTokenDtoOverlayTarget(val value: String) {
    EXTERNAL_BROWSER("externalBrowser"),
    INTERNAL_BROWSER("internalBrowser"),
    DEEP_LINK("deepLink");

    companion object {
        // Throws NoSuchElementException for an unknown non-null value
        fun byValue(value: String?): BCTokenDtoOverlayTarget? {
            return if (value != null) {
                values().first { it.value.equals(value, true) }
            } else {
                null
            }
        }
    }
}
