/*
 * Sets up the UI SDK in a fixed order, then serves as the store behind the facade's setters.
 * createInstance constructs the object and runs initialize. That step starts the token and
 * Bluetooth SDKs, sets up dependency injection, gives the config to the settings repository and
 * installs default device and loading view providers. Afterwards each override writes one value
 * into one of three injected repositories: providers go to the provider repository, user
 * preferences to the user repository, and host and URL scheme onto the config held by the settings
 * repository.
 */
package at.privatra.sdk.ui.business

import android.app.Application

import androidx.appcompat.app.AppCompatDelegate

import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.token.BCCustomLegalProvider
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.models.toBluetoothEnvironment
import at.privatra.sdk.ui.business.models.toTokenEnvironment
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.provider.BCUiBluetoothProvider
import at.privatra.sdk.ui.features.provider.BCUiBluetoothProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiCameraProvider
import at.privatra.sdk.ui.features.provider.BCUiCameraProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.features.provider.BCUiContextProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomImageProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomLayoutProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomOnboardingProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomTextProvider
import at.privatra.sdk.ui.features.provider.BCUiExtendedCustomTextProvider
import at.privatra.sdk.ui.features.provider.BCUiLoadingViewProvider
import at.privatra.sdk.ui.features.provider.BCUiLocationProvider
import at.privatra.sdk.ui.features.provider.BCUiLocationProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiSettingsProvider
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.viewservices.locale.LocaleProvider

import org.koin.core.component.get
import org.koin.core.component.inject

/**
 * Implementation of [BCUiSdk].
 * This class is responsible for initializing the SDKs and forwarding the settings to the repositories.
 */
internal class BCUiSdkImpl : BCUiSdk(), KoinComponent {
    /**
     * These are lazy Koin delegates, resolved on first access rather than at construction, so the
     * object can be built before InjectionModules.init runs inside initialize.
     */
    private val settingsRepository: SettingsRepository by inject()
    private val userRepository: UserRepository by inject()
    private val providerRepository: ProviderRepository by inject()

    /**
     * This is the injected loading view provider; initialize stores it in the provider repository
     * as the default.
     */
    private val loadingViewProvider: BCUiLoadingViewProvider by inject()

    @Throws(BCTokenException::class)
    fun initialize(context: Application, config: BCUiConfig, customLegalProvider: BCCustomLegalProvider?) {
        // Both underlying SDKs take their environment from this one value, each mapped to its own
        // environment type, so they target the same environment.
        val sdkEnvironment = config.sdkEnvironment
        // init token sdk
        val tokenManager = BCTokenManager.Instance.init(
            context,
            sdkEnvironment.toTokenEnvironment(),
            BiometricFragmentProvider.createResetCallback()
        )
        // The legal provider is handed over even when it is null.
        tokenManager.setCustomLegalProvider(customLegalProvider)
        // init bluetooth sdk
        BCBluetoothManager.Instance.init(
            context,
            sdkEnvironment.toBluetoothEnvironment()
        )
        // init koin injection
        InjectionModules.init(context)
        // The first access to an injected repository happens here, after InjectionModules.init.
        // Moving this line or any provider setter above that call would resolve the repositories
        // before the injection modules are set up.
        settingsRepository.config = config
        // init LocaleProvider
        LocaleProvider.initialize(context)
        // init LoadingViewProvider
        setLoadingViewProvider(loadingViewProvider)
        // default device providers, which the host may replace through the setters
        setBluetoothProvider(BCUiBluetoothProviderImpl(context, providerRepository))
        setCameraProvider(BCUiCameraProviderImpl(context, providerRepository))
        // The third argument is resolved from Koin by the parameter type, so this line also
        // depends on the earlier injection setup.
        setLocationProvider(BCUiLocationProviderImpl(context, providerRepository, get()))
        // set default night mode based on theme config
        if (!config.appSupportsDarkMode) {
            // This sets the AppCompat night mode for the whole process. When the app does support
            // dark mode, nothing is called and the current default stays in effect.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    /**
     * Each provider setter overwrites one field of the provider repository. A later call replaces
     * an earlier one, including the defaults that initialize installs.
     */
    override fun setBluetoothProvider(bluetoothProvider: BCUiBluetoothProvider) {
        providerRepository.bluetoothProvider = bluetoothProvider
    }

    override fun setCameraProvider(cameraProvider: BCUiCameraProvider) {
        providerRepository.cameraProvider = cameraProvider
    }

    override fun setCardProvider(cardProvider: BCUiCardProvider) {
        providerRepository.cardProvider = cardProvider
    }

    override fun setContextProvider(contextProvider: BCUiContextProvider) {
        providerRepository.contextProvider = contextProvider
    }

    override fun setCustomImageProvider(customImageProvider: BCUiCustomImageProvider) {
        providerRepository.customImageProvider = customImageProvider
    }

    override fun setCustomLayoutProvider(customLayoutProvider: BCUiCustomLayoutProvider) {
        providerRepository.customLayoutProvider = customLayoutProvider
    }

    override fun setCustomOnboardingProvider(customOnboardingProvider: BCUiCustomOnboardingProvider) {
        providerRepository.customOnboardingProvider = customOnboardingProvider
    }

    override fun setCustomTextProvider(customTextProvider: BCUiCustomTextProvider) {
        providerRepository.customTextProvider = customTextProvider
    }

    override fun setExtendedCustomTextProvider(extendedCustomTextProvider: BCUiExtendedCustomTextProvider) {
        providerRepository.extendedCustomTextProvider = extendedCustomTextProvider
    }

    override fun setLoadingViewProvider(loadingViewProvider: BCUiLoadingViewProvider) {
        providerRepository.loadingViewProvider = loadingViewProvider
    }

    override fun setLocationProvider(locationProvider: BCUiLocationProvider) {
        providerRepository.locationProvider = locationProvider
    }

    /**
     * The PIN mode, sound, vibration and biometrics setters store user preferences in the user
     * repository rather than the provider repository.
     */
    override fun setPinHandlingMode(pinHandlingMode: BCUiPinHandlingMode) {
        userRepository.pinHandlingMode = pinHandlingMode
    }

    override fun setPlaySound(canPlaySound: Boolean) {
        userRepository.canPlaySound = canPlaySound
    }

    /**
     * This writes onto the config held by the settings repository, so it relies on initialize
     * having assigned that config first.
     */
    override fun setSdkHost(sdkHost: String) {
        settingsRepository.config.sdkHost = sdkHost
    }

    override fun setSettingsProvider(settingsProvider: BCUiSettingsProvider) {
        providerRepository.settingsProvider = settingsProvider
    }

    /**
     * A null scheme is stored as given and overwrites any scheme that came with the config.
     */
    override fun setUrlScheme(urlScheme: String?) {
        settingsRepository.config.urlScheme = urlScheme
    }

    override fun setUseBiometrics(useBiometrics: Boolean) {
        userRepository.useBiometrics = useBiometrics
    }

    override fun setVibrate(canVibrate: Boolean) {
        userRepository.canVibrate = canVibrate
    }

    companion object {

        /**
         * Construction and setup happen in one expression. If initialize throws BCTokenException,
         * the exception propagates and nothing is returned, so the facade never stores a partly
         * set up object.
         */
        @Throws(BCTokenException::class)
        fun createInstance(
            context: Application,
            config: BCUiConfig,
            customLegalProvider: BCCustomLegalProvider?
        ): BCUiSdk = BCUiSdkImpl().also { it.initialize(context, config, customLegalProvider) }
    }
}
