/*
 * Robolectric tests of the UI SDK's static entry points and the Koin container that initialize
 * builds. Each test starts from a wiped device and calls BCUiSdk.Companion.initialize with the
 * shared config. It then resolves repositories from the container and checks what they hold,
 * mostly by object identity. One test resolves every registered definition, passing a fragment or
 * an activity as the parameter. Another checks that a repeat initialize keeps the same container
 * and the providers already set on it, while taking the newer config.
 */
package at.privatra.sdk.ui.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.Koin;
import org.koin.core.definition.BeanDefinition;
import org.koin.core.instance.InstanceFactory;
import org.koin.core.parameter.ParametersHolderKt;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.LinkedHashSet;
import java.util.Set;

import at.privatra.sdk.token.BCTokenManager;
import at.privatra.sdk.ui.UiSdk;
import at.privatra.sdk.ui.business.models.BCUiError;
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode;
import at.privatra.sdk.ui.business.provider.ProviderRepository;
import at.privatra.sdk.ui.business.settings.BCUiConfig;
import at.privatra.sdk.ui.business.settings.SettingsRepository;
import at.privatra.sdk.ui.business.user.UserRepository;
import at.privatra.sdk.ui.features.provider.BCUiBluetoothProvider;
import at.privatra.sdk.ui.features.provider.BCUiCameraProvider;
import at.privatra.sdk.ui.features.provider.BCUiCardProvider;
import at.privatra.sdk.ui.features.provider.BCUiContextProvider;
import at.privatra.sdk.ui.features.provider.BCUiCustomImageProvider;
import at.privatra.sdk.ui.features.provider.BCUiCustomLayoutProvider;
import at.privatra.sdk.ui.features.provider.BCUiCustomOnboardingProvider;
import at.privatra.sdk.ui.features.provider.BCUiCustomTextProvider;
import at.privatra.sdk.ui.features.provider.BCUiExtendedCustomTextProvider;
import at.privatra.sdk.ui.features.provider.BCUiLoadingViewProvider;
import at.privatra.sdk.ui.features.provider.BCUiLocationProvider;
import at.privatra.sdk.ui.features.provider.BCUiSettingsProvider;
import at.privatra.sdk.ui.injection.InjectionModules;
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager;
import kotlin.Unit;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BCUiSdkTest {
    /**
     * Robolectric's application for the running test: it is handed to initialize as the host app,
     * and one test's context provider returns it.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test so key store contents and the token SDK's static instances from an
     * earlier test do not carry over into this one.
     */
    @Before
    public void freshDevice() throws Exception {
        UiSdk.freshDevice();
    }

    @Test
    public void initializeStartsTheTokenSdkInTheConfiguredEnvironmentAndBuildsTheContainer() throws Exception {
        // Kept in a local so the settings repository can be checked for this exact object below.
        BCUiConfig config = UiSdk.config();
        BCUiSdk.Companion.initialize(application, config, null);

        // UiSdk.config asks for BCUiEnvironment.SANDBOX, so this checks that initialize maps it
        // onto the token manager's own environment enum.
        assertEquals(BCTokenManager.Environment.SANDBOX, BCTokenManager.Instance.get().getEnvironment());
        // assertSame rather than assertEquals: the repository must hold the very config object
        // handed in, not an equal copy.
        assertSame(config, UiSdk.get(SettingsRepository.class).getConfig());
        // The test sets no loading view provider, so a non-null one here is filled in by
        // initialize itself.
        assertNotNull(UiSdk.get(ProviderRepository.class).getLoadingViewProvider());
        // Night mode is process-wide in AppCompatDelegate, so this reads the global default that
        // initialize left behind.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void eachSetterHandsItsValueToItsRepository() throws Exception {
        BCUiSdk.Companion.initialize(application, UiSdk.config(), null);
        // Both repositories are fetched before the setters run. The asserts then read these same
        // references, so they pass only if the setters write into the instances the container
        // already holds.
        ProviderRepository providers = UiSdk.get(ProviderRepository.class);
        UserRepository user = UiSdk.get(UserRepository.class);
        // Empty bodies are enough because only identity is asserted; no callback is ever invoked.
        BCUiBluetoothProvider bluetooth = new BCUiBluetoothProvider() {
            @Override
            public void requestBluetooth(Function0<Unit> onSuccess, Function1<? super BCUiError, Unit> onError) {
            }
        };
        BCUiCameraProvider camera = new BCUiCameraProvider() {
            @Override
            public void requestCameraPermission(Function0<Unit> onGranted, Function1<? super BCUiError, Unit> onError) {
            }
        };
        BCUiLocationProvider location = new BCUiLocationProvider() {
            @Override
            public void requestLocation(Function1<? super Location, Unit> onLocation, Function1<? super BCUiError, Unit> onError) {
            }
        };
        BCUiCardProvider card = new BCUiCardProvider() { };
        // The single-method provider interfaces are filled with lambdas and a constructor
        // reference, each a distinct object that assertSame can tell apart.
        BCUiContextProvider context = () -> application;
        BCUiCustomImageProvider image = new BCUiCustomImageProvider() { };
        BCUiCustomLayoutProvider layout = new BCUiCustomLayoutProvider() { };
        BCUiCustomOnboardingProvider onboarding = new BCUiCustomOnboardingProvider() { };
        BCUiCustomTextProvider text = (c, id) -> null;
        BCUiExtendedCustomTextProvider extendedText = new BCUiExtendedCustomTextProvider() { };
        BCUiLoadingViewProvider loading = View::new;
        BCUiSettingsProvider settings = new BCUiSettingsProvider() { };

        BCUiSdk.Companion.setBluetoothProvider(bluetooth);
        BCUiSdk.Companion.setCameraProvider(camera);
        BCUiSdk.Companion.setLocationProvider(location);
        BCUiSdk.Companion.setCardProvider(card);
        BCUiSdk.Companion.setContextProvider(context);
        BCUiSdk.Companion.setCustomImageProvider(image);
        BCUiSdk.Companion.setCustomLayoutProvider(layout);
        BCUiSdk.Companion.setCustomOnboardingProvider(onboarding);
        BCUiSdk.Companion.setCustomTextProvider(text);
        BCUiSdk.Companion.setExtendedCustomTextProvider(extendedText);
        BCUiSdk.Companion.setLoadingViewProvider(loading);
        BCUiSdk.Companion.setSettingsProvider(settings);
        // The asserts below expect this mode both as the stored mode and as PIN verification
        // switched off.
        BCUiSdk.Companion.setPinHandlingMode(BCUiPinHandlingMode.NO_VERIFICATION);
        BCUiSdk.Companion.setPlaySound(false);
        BCUiSdk.Companion.setUseBiometrics(true);
        BCUiSdk.Companion.setVibrate(false);
        // Host and URL scheme are read back through the config in SettingsRepository, not through
        // a repository of their own.
        BCUiSdk.Companion.setSdkHost("host.example");
        BCUiSdk.Companion.setUrlScheme("venueapp://payment-request?code=ABC");

        assertSame(bluetooth, providers.getBluetoothProvider());
        assertSame(camera, providers.getCameraProvider());
        assertSame(location, providers.getLocationProvider());
        assertSame(card, providers.getCardProvider());
        assertSame(context, providers.getContextProvider());
        assertSame(image, providers.getCustomImageProvider());
        assertSame(layout, providers.getCustomLayoutProvider());
        assertSame(onboarding, providers.getCustomOnboardingProvider());
        assertSame(text, providers.getCustomTextProvider());
        assertSame(extendedText, providers.getExtendedCustomTextProvider());
        assertSame(loading, providers.getLoadingViewProvider());
        assertSame(settings, providers.getSettingsProvider());
        assertEquals(BCUiPinHandlingMode.NO_VERIFICATION, user.getPinHandlingMode());
        assertFalse(user.getPinVerificationEnabled());
        assertFalse(user.getCanPlaySound());
        assertTrue(user.getUseBiometrics());
        assertFalse(user.getCanVibrate());
        // The config is fetched only now, after the setters ran, and is expected to carry both
        // values.
        BCUiConfig config = UiSdk.get(SettingsRepository.class).getConfig();
        assertEquals("host.example", config.getSdkHost());
        assertEquals("venueapp://payment-request?code=ABC", config.getUrlScheme());
    }

    @Test
    public void everyRegisteredTypeResolves() throws Exception {
        BCUiSdk.Companion.initialize(application, UiSdk.config(), null);
        // Set up to the resumed state because StatusBarColorManager is resolved with this activity
        // as its parameter in the loop below.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        // The registry maps keys to factories, and one definition can sit under more than one key.
        // Collecting the definitions in a set counts each of them once; the LinkedHashSet keeps
        // registry order for the failures.
        Set<BeanDefinition<?>> definitions = new LinkedHashSet<>();
        for (InstanceFactory<?> factory : UiSdk.koin().getInstanceRegistry().getInstances().values()) {
            definitions.add(factory.getBeanDefinition());
        }
        for (BeanDefinition<?> definition : definitions) {
            // services made for a screen take its fragment, the status bar manager its activity
            Object host = definition.getPrimaryType().equals(JvmClassMappingKt.getKotlinClass(StatusBarColorManager.class))
                    ? activity : new Fragment();
            // Resolving by primary type together with qualifier targets this definition, so a
            // qualified bean is not confused with an unqualified one of the same type.
            Object instance = UiSdk.koin().get(definition.getPrimaryType(), definition.getQualifier(),
                    () -> ParametersHolderKt.parametersOf(host));
            // The primary type's name is the failure message, so a null result names the
            // definition that produced it.
            assertNotNull(definition.getPrimaryType().toString(), instance);
        }
        // the application context, the ten of coreKoinModule, eleven services, three UI providers, nineteen view models
        assertEquals(44, definitions.size());
    }

    @Test
    public void aSecondInitializeKeepsTheContainer() throws Exception {
        BCUiSdk.Companion.initialize(application, UiSdk.config(), null);
        // Kept to compare identity after the second initialize.
        Koin container = UiSdk.koin();
        BCUiCustomTextProvider text = (c, id) -> null;
        BCUiSdk.Companion.setCustomTextProvider(text);

        BCUiConfig second = UiSdk.config();
        // A new config object, so the test can tell whether the repeat call replaces the stored
        // config.
        BCUiSdk.Companion.initialize(application, second, null);
        // as the SDK's screens do, with their activity
        InjectionModules.INSTANCE.init(Robolectric.buildActivity(FragmentActivity.class).get());

        // Same container, same earlier provider, but the second config: a repeat initialize
        // updates settings inside the existing container instead of building a new one.
        assertSame(container, UiSdk.koin());
        assertSame(text, UiSdk.get(ProviderRepository.class).getCustomTextProvider());
        assertSame(second, UiSdk.get(SettingsRepository.class).getConfig());
    }
}
