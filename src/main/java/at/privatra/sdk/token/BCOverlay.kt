package at.privatra.sdk.token

/**
 * An overlay the server attaches to a card: a warning or blocker shown with up to two buttons.
 */
data class BCOverlay(
    val title: String?,
    val body: String?,
    val displayStrategy: BCOverlayDisplayStrategy?,
    val displayStrategyAppearanceDelay: Int,
    val type: BCOverlayType?,
    val primaryButton: BCOverlayButton?,
    val secondaryButton: BCOverlayButton?
)

data class BCOverlayButton(
    val label: String?,
    val action: BCOverlayAction?,
    val url: String?,
    val target: BCOverlayTarget?
)

enum class BCOverlayDisplayStrategy { ICON, IMMEDIATE, PAYMENT_SUCCESS }

enum class BCOverlayType { WARNING, BLOCKER }

enum class BCOverlayAction { HIDE, ONBOARD, OPEN_URL }

enum class BCOverlayTarget { EXTERNAL_BROWSER, INTERNAL_BROWSER, DEEP_LINK }
