package at.privatra.sdk.token

/**
 * The state of a merchant token; the server's "state" is matched by upper-cased name.
 */
enum class BCMerchantTokenState {
    CONFIRMED,
    DECLINED
}
