package at.privatra.sdk.token

/**
 * The portal screen to open; the value is the path segment after portal/.
 */
enum class BCPortalDeepLink(val portalDeepLink: String) {
    NONE(""),
    LIMITS("limits"),
    TRANSACTIONS("transactions")
}
