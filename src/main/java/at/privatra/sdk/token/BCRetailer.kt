package at.privatra.sdk.token

/**
 * A retailer the app can switch to.
 */
data class BCRetailer(
    val name: String?,
    val url: String?
)
