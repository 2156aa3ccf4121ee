/*
 * Names the actions an overlay button can carry, each tied to its JSON string. byValue maps such a
 * string back ignoring case and passes null through as null.
 */
package at.privatra.sdk.token

enum class BCTokenDtoOverlayAction(val value: String) {
    HIDE("hide"),
    ONBOARD("onboard"),
    OPEN_URL("openUrl");

    companion object {
        // Throws NoSuchElementException for an unknown non-null value
        fun byValue(value: String?): BCTokenDtoOverlayAction? {
            return if (value != null) {
                values().first { it.value.equals(value, true) }
            } else {
                null
            }
        }
    }
}
