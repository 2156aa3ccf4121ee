/*
 * Harness shared by the token tests. The constructor installs the key store replacement and
 * forgets its keys; restart nulls four singleton fields by reflection and calls
 * BCTokenManager.Instance.init in SANDBOX; register writes a locked registered wallet straight
 * into TokenState. Because callbacks are asynchronous, await polls a condition while idling the
 * main looper, and Result queues what a result callback receives so that await can return the
 * values in order. resetCallback logs each kind of reset into resets for the tests to assert on.
 */
package at.privatra.sdk.token;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import at.privatra.sdk.token.libraries.com.sjl.util.Foreground;
import standin.AndroidKeyStoreStandIn;

/**
 * Starts the token SDK the way a host app does, on a fresh device (key store stand-in emptied),
 * and waits for its callbacks, which arrive on the main looper.
 */
final class TokenSdk {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry per reset callback, "error", "reset" or "invalid keystore", in the order they
     * fire.
     */
    final List<String> resets = new ArrayList<>();
    final BCTokenManager.BCTokenResetCallback resetCallback = new BCTokenManager.BCTokenResetCallback() {
        @Override
        public void onError(BCTokenException exception) {
            resets.add("error");
        }

        @Override
        public void onReset() {
            resets.add("reset");
        }

        @Override
        public void onResetInvalidKeystore() {
            resets.add("invalid keystore");
        }
    };

    TokenSdk() throws Exception {
        AndroidKeyStoreStandIn.install();
        AndroidKeyStoreStandIn.forgetKeys();
    }

    /**
     * Forgets the process: the singletons go, the preferences and the key store stay.
     */
    BCTokenManager restart() throws Exception {
        // Nulling these static fields makes init build new objects from what is still persisted,
        // much as a new process would.
        clearStatic(BCTokenManager.Instance.class, "instance");
        clearStatic(TokenSharedPreferencesManager.class, "instance");
        clearStatic(BCLegalRepository.class, "instance");
        clearStatic(Foreground.class, "instance");
        return BCTokenManager.Instance.init(app, BCTokenManager.Environment.SANDBOX, resetCallback);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField looks only at fields declared on the class itself, and it throws
        // NoSuchFieldException when the name does not match.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    TokenManagerImpl impl() throws BCTokenException {
        // Casts the singleton to TokenManagerImpl to reach its tokenState.
        return (TokenManagerImpl) BCTokenManager.Instance.get();
    }

    /**
     * Leaves a wallet registered with the PIN, as setupPin does before its server calls, locked.
     */
    void register(String pin) throws Exception {
        TokenState state = impl().tokenState;
        // The PIN is stored in preferences first, and unlockWithSecret must then succeed with the
        // same bytes.
        TokenSharedPreferencesManager.getInstance(app, null, null).setPin(bytes(pin));
        assertTrue(state.unlockWithSecret(bytes(pin), false));
        state.setAccessToken("header.payload.signature");
        state.setPrivatraId("privatra-1");
        state.setState(BCSdkState.SDK_REGISTERED);
        // Ends locked, so tests begin by unlocking.
        impl().lock();
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second deadline; each round idles the main looper so posted callbacks run, then
        // sleeps 5 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Collects what a result callback receives.
     */
    static final class Result<T> implements BCTokenManager.BCTokenResultCallback<T> {
        /**
         * Arrival-ordered queue; an error is kept as its BCTokenException, which tests check with
         * instanceof.
         */
        final List<Object> values = new ArrayList<>();

        @Override
        public void onError(BCTokenException exception) {
            values.add(exception);
        }

        @Override
        public void onResult(T result) {
            values.add(result);
        }

        Object await() throws InterruptedException {
            TokenSdk.await(() -> !values.isEmpty());
            // Removes the head value, so one Result can serve several calls in turn.
            return values.remove(0);
        }
    }
}
