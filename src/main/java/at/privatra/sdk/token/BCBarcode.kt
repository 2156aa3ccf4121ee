package at.privatra.sdk.token

/**
 * A barcode to show for a card, with its short code, the web view URL of the session and the
 * number of unread messages.
 */
data class BCBarcode(
    val barcode: String,
    val shortCode: String?,
    val webviewUrl: String?,
    val unreadMessages: Int
)
