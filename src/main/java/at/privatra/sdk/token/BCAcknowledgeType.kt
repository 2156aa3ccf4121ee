package at.privatra.sdk.token

/**
 * The answer to a notification that asks for an acknowledgement; the value is sent as "ack".
 */
enum class BCAcknowledgeType(val value: String) {
    ACCEPTED("accepted"),
    REJECTED("rejected")
}
