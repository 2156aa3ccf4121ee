package at.privatra.sdk.token

/**
 * The type of a channel notification; the server's "type" is matched by upper-cased name.
 */
enum class BCNotificationType {
    INFO,
    WARNING,
    ERROR
}
