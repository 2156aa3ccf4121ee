package at.privatra.sdk.ui.business.models

import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.token.BCTokenManager

/**
 * Backend environment of the UI SDK; the token and Bluetooth SDKs get the constant of the same name.
 */
enum class BCUiEnvironment {
    PRODUCTION,
    SANDBOX
}

fun BCUiEnvironment.toTokenEnvironment(): BCTokenManager.Environment = BCTokenManager.Environment.valueOf(name)

fun BCUiEnvironment.toBluetoothEnvironment(): BCBluetoothManager.Environment = BCBluetoothManager.Environment.valueOf(name)

/**
 * Languages the host app supports; handed to the token SDK by LocaleProvider.
 */
enum class BCUiLanguage {
    EN,
    DE
}
