/*
 * Lists the display strategies an overlay can use, keyed by their JSON strings.
 * BCTokenDtoOverlay.fromJson looks them up through byValue and uses IMMEDIATE when the key is
 * missing.
 */
package at.privatra.sdk.token

internal enum class BCTokenDtoOverlayDisplayStrategy(val value: String) {
    ICON("icon"),
    IMMEDIATE("immediate"),
    PAYMENT_SUCCESS("paymentSuccess");

    companion object {
        // Throws NoSuchElementException for an unknown non-null value
        fun byValue(value: String?): BCTokenDtoOverlayDisplayStrategy? {
            return if (value != null) {
                values().first { it.value.equals(value, true) }
            } else {
                null
            }
        }
    }
}
