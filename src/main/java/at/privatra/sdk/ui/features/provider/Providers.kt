package at.privatra.sdk.ui.features.provider

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import at.privatra.sdk.ui.business.models.BCUiError

/*
 * Providers the host app can hand to the UI SDK through BCUiSdk's setters.
 */

interface BCUiBluetoothProvider {
    /** Makes sure Bluetooth is on and permitted; calls [onSuccess] or [onError]. */
    fun requestBluetooth(onSuccess: () -> Unit, onError: (BCUiError) -> Unit)
}

interface BCUiCameraProvider {
    fun requestCameraPermission(onGranted: () -> Unit, onError: (BCUiError) -> Unit)
}

interface BCUiLocationProvider {
    fun requestLocation(onLocation: (android.location.Location) -> Unit, onError: (BCUiError) -> Unit)
}

interface BCUiCardProvider

interface BCUiContextProvider {
    val context: Context
}

interface BCUiCustomImageProvider

interface BCUiCustomLayoutProvider

interface BCUiCustomOnboardingProvider

interface BCUiCustomTextProvider {
    /** The text to show instead of the string resource [id], or null for the SDK's own. */
    fun getCustomText(context: Context, @StringRes id: Int): String?
}

interface BCUiExtendedCustomTextProvider

interface BCUiLoadingViewProvider {
    fun getLoadingView(context: Context): View
}

interface BCUiSettingsProvider
