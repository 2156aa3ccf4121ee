/*
 * Exposes the UI SDK through a static facade. initialize builds one BCUiSdkImpl, which runs the
 * whole SDK setup, and stores it in a private companion field. Every other companion function
 * passes its argument unchanged to the matching internal abstract setter on that stored object.
 * That field is the only shared state here, and the setters have an object to forward to only
 * after initialize has returned without throwing. Values given to the setters are kept in the
 * implementation's repositories, not in this class.
 */
package at.privatra.sdk.ui.business

import android.app.Application

import at.privatra.sdk.token.BCCustomLegalProvider
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode
import at.privatra.sdk.ui.business.settings.BCUiConfig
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
 * [BCUiSdk] is the main entrypoint for the UI SDK.
 * [BCUiSdk.initialize] must be called before using any other function of the UI SDK.
 *
 * @see BCUiConfig
 * @see [BCUiSdk.initialize]
 */
abstract class BCUiSdk {

    companion object {

        /**
         * Only initialize sets this field. Because it is lateinit, any setter that reads it before
         * the first successful initialize throws UninitializedPropertyAccessException rather than
         * silently dropping the value.
         */
        private lateinit var instance: BCUiSdk

        /**
         * Initializes the UI SDK and the underlying Token- & Bluetooth-SDK.
         * Additionally, an optional instance of a [BCCustomLegalProvider] can be supplied.
         *
         * @param context of the app
         * @param config of the UI SDK
         * @param customLegalProvider optional legal content provider
         * @see [BCUiSdk]
         */
        @Throws(BCTokenException::class)
        fun initialize(context: Application, config: BCUiConfig, customLegalProvider: BCCustomLegalProvider? = null) {
            // The field is assigned only after createInstance has finished the whole setup. If
            // setup throws BCTokenException, the field keeps its previous value, or stays unset on
            // a first call. Calling initialize again replaces the stored instance with a newly set
            // up one.
            BCUiSdk.instance = BCUiSdkImpl.createInstance(context, config, customLegalProvider)
        }

        /**
         * Each setter below passes its value straight to the stored instance and must run after
         * initialize. Since initialize installs default Bluetooth, camera, location and loading
         * view providers, calling these setters afterwards is how a host replaces those defaults.
         */
        fun setBluetoothProvider(bluetoothProvider: BCUiBluetoothProvider) {
            BCUiSdk.instance.setBluetoothProvider(bluetoothProvider)
        }

        fun setCameraProvider(cameraProvider: BCUiCameraProvider) {
            BCUiSdk.instance.setCameraProvider(cameraProvider)
        }

        fun setCardProvider(cardProvider: BCUiCardProvider) {
            BCUiSdk.instance.setCardProvider(cardProvider)
        }

        fun setContextProvider(contextProvider: BCUiContextProvider) {
            BCUiSdk.instance.setContextProvider(contextProvider)
        }

        fun setCustomImageProvider(customImageProvider: BCUiCustomImageProvider) {
            BCUiSdk.instance.setCustomImageProvider(customImageProvider)
        }

        fun setCustomLayoutProvider(customLayoutProvider: BCUiCustomLayoutProvider) {
            BCUiSdk.instance.setCustomLayoutProvider(customLayoutProvider)
        }

        fun setCustomOnboardingProvider(customOnboardingProvider: BCUiCustomOnboardingProvider) {
            BCUiSdk.instance.setCustomOnboardingProvider(customOnboardingProvider)
        }

        fun setCustomTextProvider(customTextProvider: BCUiCustomTextProvider) {
            BCUiSdk.instance.setCustomTextProvider(customTextProvider)
        }

        fun setExtendedCustomTextProvider(extendedCustomTextProvider: BCUiExtendedCustomTextProvider) {
            BCUiSdk.instance.setExtendedCustomTextProvider(extendedCustomTextProvider)
        }

        fun setLoadingViewProvider(loadingViewProvider: BCUiLoadingViewProvider) {
            BCUiSdk.instance.setLoadingViewProvider(loadingViewProvider)
        }

        fun setLocationProvider(locationProvider: BCUiLocationProvider) {
            BCUiSdk.instance.setLocationProvider(locationProvider)
        }

        fun setPinHandlingMode(pinHandlingMode: BCUiPinHandlingMode) {
            BCUiSdk.instance.setPinHandlingMode(pinHandlingMode)
        }

        /**
         * This flag, like the vibrate and biometrics flags, is forwarded as given; the facade
         * neither checks nor remembers it.
         */
        fun setPlaySound(canPlaySound: Boolean) {
            BCUiSdk.instance.setPlaySound(canPlaySound)
        }

        /**
         * The host string is not checked here; the implementation writes it straight into the
         * stored configuration.
         */
        fun setSdkHost(sdkHost: String) {
            BCUiSdk.instance.setSdkHost(sdkHost)
        }

        fun setSettingsProvider(settingsProvider: BCUiSettingsProvider) {
            BCUiSdk.instance.setSettingsProvider(settingsProvider)
        }

        /**
         * Null is accepted and passed through, unlike setSdkHost, whose host string must be
         * non-null.
         */
        fun setUrlScheme(urlScheme: String?) {
            BCUiSdk.instance.setUrlScheme(urlScheme)
        }

        fun setUseBiometrics(useBiometrics: Boolean) {
            BCUiSdk.instance.setUseBiometrics(useBiometrics)
        }

        fun setVibrate(canVibrate: Boolean) {
            BCUiSdk.instance.setVibrate(canVibrate)
        }
    }

    /**
     * These are internal, so only this module can supply implementations or call them directly;
     * outside code reaches them only through the companion functions above.
     */
    internal abstract fun setBluetoothProvider(bluetoothProvider: BCUiBluetoothProvider)
    internal abstract fun setCameraProvider(cameraProvider: BCUiCameraProvider)
    internal abstract fun setCardProvider(cardProvider: BCUiCardProvider)
    internal abstract fun setContextProvider(contextProvider: BCUiContextProvider)
    internal abstract fun setCustomImageProvider(customImageProvider: BCUiCustomImageProvider)
    internal abstract fun setCustomLayoutProvider(customLayoutProvider: BCUiCustomLayoutProvider)
    internal abstract fun setCustomOnboardingProvider(customOnboardingProvider: BCUiCustomOnboardingProvider)
    internal abstract fun setCustomTextProvider(customTextProvider: BCUiCustomTextProvider)
    internal abstract fun setExtendedCustomTextProvider(extendedCustomTextProvider: BCUiExtendedCustomTextProvider)
    internal abstract fun setLoadingViewProvider(loadingViewProvider: BCUiLoadingViewProvider)
    internal abstract fun setLocationProvider(locationProvider: BCUiLocationProvider)
    internal abstract fun setPinHandlingMode(pinHandlingMode: BCUiPinHandlingMode)
    internal abstract fun setPlaySound(canPlaySound: Boolean)
    internal abstract fun setSdkHost(sdkHost: String)
    internal abstract fun setSettingsProvider(settingsProvider: BCUiSettingsProvider)
    internal abstract fun setUrlScheme(urlScheme: String?)
    internal abstract fun setUseBiometrics(useBiometrics: Boolean)
    internal abstract fun setVibrate(canVibrate: Boolean)
}
