package at.privatra.sdk.token

/**
 * The state of a card as the server reports it; any other server state is UNKNOWN.
 */
enum class BCCardState {
    ACTIVE,
    PREVIEW,
    SUSPENDED,
    UNKNOWN;

    companion object {
        fun byValue(value: String?): BCCardState =
            values().firstOrNull { it.name.equals(value, true) } ?: UNKNOWN
    }
}
