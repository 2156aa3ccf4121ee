package at.privatra.sdk.token

/**
 * The Linux randomness device the SDK reads its secrets from.
 */
enum class BCRandomMode(val device: String) {
    URANDOM("/dev/urandom"),
    RANDOM("/dev/random")
}
