package at.privatra.sdk.ui.business.models

/**
 * Errors the UI SDK reports to its providers and dialogs.
 */
sealed class BCUiError

object BCUiNetworkError : BCUiError()

object BCUiMCommerceError : BCUiError()

object BCUiLocationPermissionError : BCUiError()

object BCUiCameraPermissionError : BCUiError()

object BCUiBluetoothError : BCUiError()
