/*
 * Holds the host app's providers as nullable properties that other parts of the SDK read when they
 * need a host service. Every slot starts null and is filled by assignment. A null slot means no
 * provider is available, and each reader handles that case itself, as BCUiBluebuyViewModel.connect
 * does for Bluetooth.
 */
package at.privatra.sdk.ui.business.provider

import at.privatra.sdk.ui.features.provider.BCUiBluetoothProvider
import at.privatra.sdk.ui.features.provider.BCUiCameraProvider
import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.features.provider.BCUiContextProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomImageProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomLayoutProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomOnboardingProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomTextProvider
import at.privatra.sdk.ui.features.provider.BCUiExtendedCustomTextProvider
import at.privatra.sdk.ui.features.provider.BCUiLoadingViewProvider
import at.privatra.sdk.ui.features.provider.BCUiLocationProvider
import at.privatra.sdk.ui.features.provider.BCUiSettingsProvider

/**
 * Holds the providers the host app (or the SDK's defaults) set through BCUiSdk.
 */
internal interface ProviderRepository {
    /**
     * Each property may be reassigned at any time; readers see whichever provider was set last.
     */
    var bluetoothProvider: BCUiBluetoothProvider?
    var cameraProvider: BCUiCameraProvider?
    var cardProvider: BCUiCardProvider?
    var contextProvider: BCUiContextProvider?
    var customImageProvider: BCUiCustomImageProvider?
    var customLayoutProvider: BCUiCustomLayoutProvider?
    var customOnboardingProvider: BCUiCustomOnboardingProvider?
    var customTextProvider: BCUiCustomTextProvider?
    var extendedCustomTextProvider: BCUiExtendedCustomTextProvider?
    var loadingViewProvider: BCUiLoadingViewProvider?
    var locationProvider: BCUiLocationProvider?
    var settingsProvider: BCUiSettingsProvider?
}

/**
 * Plain backing fields with null starting values; nothing here creates a provider.
 */
internal class ProviderRepositoryImpl : ProviderRepository {
    /**
     * Read by BCUiBluebuyViewModel.connect, which shows the Bluetooth-required message when this
     * is null.
     */
    override var bluetoothProvider: BCUiBluetoothProvider? = null
    override var cameraProvider: BCUiCameraProvider? = null
    override var cardProvider: BCUiCardProvider? = null
    override var contextProvider: BCUiContextProvider? = null
    override var customImageProvider: BCUiCustomImageProvider? = null
    override var customLayoutProvider: BCUiCustomLayoutProvider? = null
    override var customOnboardingProvider: BCUiCustomOnboardingProvider? = null
    override var customTextProvider: BCUiCustomTextProvider? = null
    override var extendedCustomTextProvider: BCUiExtendedCustomTextProvider? = null
    override var loadingViewProvider: BCUiLoadingViewProvider? = null
    override var locationProvider: BCUiLocationProvider? = null
    override var settingsProvider: BCUiSettingsProvider? = null
}
