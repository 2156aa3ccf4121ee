package at.privatra.sdk.ui.business

import android.app.Application
import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.models.BCUiLanguage
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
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
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.parametersOf
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BCUiSdkTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val koin: Koin get() = InjectionModules.koin!!

    /** As MyPrivatraActivity configures the SDK. */
    private fun config() = BCUiConfig(
        urlScheme = "venueapp",
        sdkHost = "127.0.0.1:18443",
        env = BCUiEnvironment.SANDBOX,
        showPaymentCallToActionButtonInTopup = true,
        supportedLanguages = listOf(BCUiLanguage.EN, BCUiLanguage.DE)
    )

    @Test
    fun initializeStartsTheTokenSdkInTheConfiguredEnvironmentAndBuildsTheContainer() {
        val config = config()
        BCUiSdk.initialize(application, config)

        assertEquals(BCTokenManager.Environment.SANDBOX, BCTokenManager.Instance.get().environment)
        assertSame(config, koin.get<SettingsRepository>().config)
        assertNotNull(koin.get<ProviderRepository>().loadingViewProvider)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun eachSetterHandsItsValueToItsRepository() {
        BCUiSdk.initialize(application, config())
        val providers = koin.get<ProviderRepository>()
        val user = koin.get<UserRepository>()
        val bluetooth = object : BCUiBluetoothProvider {
            override fun requestBluetooth(onSuccess: () -> Unit, onError: (BCUiError) -> Unit) = Unit
        }
        val camera = object : BCUiCameraProvider {
            override fun requestCameraPermission(onGranted: () -> Unit, onError: (BCUiError) -> Unit) = Unit
        }
        val location = object : BCUiLocationProvider {
            override fun requestLocation(onLocation: (android.location.Location) -> Unit, onError: (BCUiError) -> Unit) = Unit
        }
        val card = object : BCUiCardProvider {}
        val context = object : BCUiContextProvider { override val context: Context = application }
        val image = object : BCUiCustomImageProvider {}
        val layout = object : BCUiCustomLayoutProvider {}
        val onboarding = object : BCUiCustomOnboardingProvider {}
        val text = object : BCUiCustomTextProvider { override fun getCustomText(context: Context, id: Int): String? = null }
        val extendedText = object : BCUiExtendedCustomTextProvider {}
        val loading = object : BCUiLoadingViewProvider { override fun getLoadingView(context: Context) = View(context) }
        val settings = object : BCUiSettingsProvider {}

        BCUiSdk.setBluetoothProvider(bluetooth)
        BCUiSdk.setCameraProvider(camera)
        BCUiSdk.setLocationProvider(location)
        BCUiSdk.setCardProvider(card)
        BCUiSdk.setContextProvider(context)
        BCUiSdk.setCustomImageProvider(image)
        BCUiSdk.setCustomLayoutProvider(layout)
        BCUiSdk.setCustomOnboardingProvider(onboarding)
        BCUiSdk.setCustomTextProvider(text)
        BCUiSdk.setExtendedCustomTextProvider(extendedText)
        BCUiSdk.setLoadingViewProvider(loading)
        BCUiSdk.setSettingsProvider(settings)
        BCUiSdk.setPinHandlingMode(BCUiPinHandlingMode.NO_VERIFICATION)
        BCUiSdk.setPlaySound(false)
        BCUiSdk.setUseBiometrics(true)
        BCUiSdk.setVibrate(false)
        BCUiSdk.setSdkHost("host.example")
        BCUiSdk.setUrlScheme("venueapp://payment-request?code=ABC")

        assertSame(bluetooth, providers.bluetoothProvider)
        assertSame(camera, providers.cameraProvider)
        assertSame(location, providers.locationProvider)
        assertSame(card, providers.cardProvider)
        assertSame(context, providers.contextProvider)
        assertSame(image, providers.customImageProvider)
        assertSame(layout, providers.customLayoutProvider)
        assertSame(onboarding, providers.customOnboardingProvider)
        assertSame(text, providers.customTextProvider)
        assertSame(extendedText, providers.extendedCustomTextProvider)
        assertSame(loading, providers.loadingViewProvider)
        assertSame(settings, providers.settingsProvider)
        assertEquals(BCUiPinHandlingMode.NO_VERIFICATION, user.pinHandlingMode)
        assertFalse(user.getPinVerificationEnabled())
        assertFalse(user.canPlaySound)
        assertEquals(true, user.useBiometrics)
        assertFalse(user.canVibrate)
        val config = koin.get<SettingsRepository>().config
        assertEquals("host.example", config.sdkHost)
        assertEquals("venueapp://payment-request?code=ABC", config.urlScheme)
    }

    @OptIn(KoinInternalApi::class)
    @Test
    fun everyRegisteredTypeResolves() {
        BCUiSdk.initialize(application, config())
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        val definitions = koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct()
        definitions.forEach { definition ->
            // services made for a screen take its fragment, the status bar manager its activity
            val host: Any = if (definition.primaryType == StatusBarColorManager::class) activity else Fragment()
            val instance: Any? = koin.get(definition.primaryType, definition.qualifier) { parametersOf(host) }
            assertNotNull(definition.primaryType.simpleName, instance)
        }
        assertEquals(43, definitions.size)
    }

    @Test
    fun aSecondInitializeKeepsTheContainer() {
        BCUiSdk.initialize(application, config())
        val container = InjectionModules.koin
        val text = object : BCUiCustomTextProvider { override fun getCustomText(context: Context, id: Int): String? = null }
        BCUiSdk.setCustomTextProvider(text)

        val second = config()
        BCUiSdk.initialize(application, second)
        InjectionModules.init(Robolectric.buildActivity(FragmentActivity::class.java).get())

        assertSame(container, InjectionModules.koin)
        assertSame(text, koin.get<ProviderRepository>().customTextProvider)
        assertSame(second, koin.get<SettingsRepository>().config)
    }
}
