package at.privatra.sdk.ui;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.koin.core.Koin;

import at.privatra.sdk.token.BCLegalRepository;
import at.privatra.sdk.token.BCTokenManager;
import at.privatra.sdk.token.libraries.com.sjl.util.Foreground;
import at.privatra.sdk.ui.business.models.BCUiEnvironment;
import at.privatra.sdk.ui.business.models.BCUiLanguage;
import at.privatra.sdk.ui.business.settings.BCUiConfig;
import at.privatra.sdk.ui.injection.InjectionModules;
import kotlin.jvm.JvmClassMappingKt;
import standin.AndroidKeyStoreStandIn;

/**
 * The UI SDK as its host starts it, on a fresh device: the key store stand-in emptied and the
 * token SDK's process singletons gone.
 */
public final class UiSdk {
    private UiSdk() {
    }

    public static void freshDevice() throws Exception {
        AndroidKeyStoreStandIn.install();
        AndroidKeyStoreStandIn.forgetKeys();
        clearStatic(BCTokenManager.Instance.class, "instance");
        clearStatic(Class.forName("at.privatra.sdk.token.TokenSharedPreferencesManager"), "instance");
        clearStatic(BCLegalRepository.class, "instance");
        clearStatic(Foreground.class, "instance");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** As MyPrivatraActivity configures the SDK, with the backend stand-in as the SDK host. */
    public static BCUiConfig config() {
        return new BCUiConfig("venueapp", "127.0.0.1:18443", BCUiEnvironment.SANDBOX, true,
                Arrays.asList(BCUiLanguage.EN, BCUiLanguage.DE), false, false);
    }

    public static Koin koin() {
        return InjectionModules.INSTANCE.getKoin();
    }

    public static <T> T get(Class<T> type) {
        return koin().get(JvmClassMappingKt.getKotlinClass(type), null, null);
    }
}
