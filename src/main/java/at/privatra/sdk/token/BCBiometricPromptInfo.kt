package at.privatra.sdk.token

/**
 * The texts of the system biometric prompt; title and negative button text must not be empty.
 */
data class BCBiometricPromptInfo(
    val title: String,
    val subTitle: String?,
    val description: String?,
    val negativeButtonText: String
)
