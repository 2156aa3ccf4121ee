package at.privatra.sdk.ui.business.settings

import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.models.BCUiLanguage

/**
 * Configuration of the UI SDK, handed to BCUiSdk.initialize. Host and URL scheme can be changed
 * later through BCUiSdk.setSdkHost and BCUiSdk.setUrlScheme.
 */
class BCUiConfig(
    var urlScheme: String?,
    var sdkHost: String?,
    env: BCUiEnvironment,
    val showPaymentCallToActionButtonInTopup: Boolean = false,
    val supportedLanguages: List<BCUiLanguage> = emptyList(),
    val appSupportsDarkMode: Boolean = false,
    val enableTransparentBackground: Boolean = false
) {
    val sdkEnvironment: BCUiEnvironment = env
}
