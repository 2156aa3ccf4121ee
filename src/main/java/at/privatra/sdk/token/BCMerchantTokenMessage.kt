package at.privatra.sdk.token

/**
 * An update of a merchant token, pushed over the channel.
 */
data class BCMerchantTokenMessage(
    val notificationId: Long,
    val cardId: String,
    val headerMessage: String,
    val footerMessage: String,
    val state: BCMerchantTokenState
)
