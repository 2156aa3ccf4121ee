/*
 * Lists the two overlay types, warning and blocker, by their JSON strings. byValue looks them up
 * ignoring case and returns null for a null string.
 */
package at.privatra.sdk.token

enum class BCTokenDtoOverlayType(val value: String) {
    WARNING("warning"),
    BLOCKER("blocker");

    companion object {
        // Throws NoSuchElementException for an unknown non-null value
        fun byValue(value: String?): BCTokenDtoOverlayType? {
            return if (value != null) {
                values().first { it.value.equals(value, true) }
            } else {
                null
            }
        }
    }
}
