/*
 * Tests BCTokenManager locally without a backend. Before each test a TokenSdk empties the key
 * store, FingerprintStandIn enrolls a fingerprint and a fresh manager is initialised. Most tests
 * then place a locked registered wallet with sdk.register and drive the manager through its public
 * calls. The cases cover the fresh state, PIN unlock and the count of wrong PINs up to a wipe on
 * the fifth, locking by call and by the app moving to the background, stored data across restarts
 * and after loss of its key, a PIN change, fingerprint unlock, and legal metadata served by a
 * TestHttpsServer that tearDown stops.
 */
package at.privatra.sdk.token;

import android.app.Application;
import static at.privatra.sdk.token.TokenSdk.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import at.privatra.sdk.core.network.TestHttpsServer;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import standin.FingerprintStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BCTokenManagerTest {
    private TokenSdk sdk;
    private BCTokenManager manager;
    /**
     * Set only by the legal test; tearDown stops it when it is present.
     */
    private HttpServer legalServer;

    @Before
    public void setUp() throws Exception {
        sdk = new TokenSdk();
        FingerprintStandIn.enroll(sdk.app);
        manager = sdk.restart();
    }

    @After
    public void tearDown() {
        if (legalServer != null) {
            legalServer.stop(0);
        }
    }

    @Test
    public void initOnFreshInstallGivesNewSdk() throws Exception {
        // init stores the manager it returns as the singleton that Instance.get gives back.
        assertEquals(manager, BCTokenManager.Instance.get());
        assertEquals(BCSdkState.SDK_NEW, manager.getState());
        assertEquals(BCTokenManager.Environment.SANDBOX, manager.getEnvironment());
        assertFalse(manager.isUnlocked());
        // resets logs each reset callback, and a fresh install fires none.
        assertTrue(sdk.resets.isEmpty());
    }

    @Test
    public void rightPinUnlocks() throws Exception {
        sdk.register("1234");
        TokenSdk.Result<Boolean> result = new TokenSdk.Result<>();
        manager.unlockWithPin(bytes("1234"), false, result);
        assertEquals(true, result.await());
        assertTrue(manager.isUnlocked());
        assertEquals(4, manager.getPinLength());
        assertEquals(0, manager.getNumOfFailedUnlocks());
    }

    @Test
    public void wrongPinsCountUntilTheFifthWipesTheSdk() throws Exception {
        sdk.register("1234");
        TokenSdk.Result<Boolean> result = new TokenSdk.Result<>();
        // One Result is reused, since await removes the value it returns, so each iteration reads
        // only its own outcome.
        for (int failures = 1; failures <= 4; failures++) {
            manager.unlockWithPin(bytes("9999"), false, result);
            // A wrong PIN arrives through onError as BCTokenSDKLockedException and raises the
            // failure count by one each time: 1, 2, 3, 4.
            assertTrue(result.await() instanceof BCTokenSDKLockedException);
            assertEquals(failures, manager.getNumOfFailedUnlocks());
        }
        // a right PIN in between starts the count again
        manager.unlockWithPin(bytes("1234"), false, result);
        assertEquals(true, result.await());
        // After the right PIN reset the count, lock returns to the locked state, so the next five
        // failures count again from zero.
        manager.lock();
        for (int failures = 1; failures <= 5; failures++) {
            manager.unlockWithPin(bytes("0000"), false, result);
            assertTrue(result.await() instanceof BCTokenSDKLockedException);
        }
        // Only after the fifth failure in this run does the SDK wipe itself, and the reset
        // callback's onReset adds "reset".
        TokenSdk.await(() -> sdk.resets.contains("reset"));
        assertEquals(BCSdkState.SDK_NEW, manager.getState());
        assertFalse(manager.isUnlocked());
    }

    @Test
    public void lockAndGoingToTheBackgroundCloseTheSession() throws Exception {
        sdk.register("1234");
        TokenSdk.Result<Boolean> result = new TokenSdk.Result<>();
        manager.unlockWithPin(bytes("1234"), false, result);
        assertEquals(true, result.await());
        assertTrue(manager.lock());
        assertFalse(manager.isUnlocked());
        try {
            manager.getOfflineCards();
            throw new AssertionError("cards are readable while locked");
        } catch (BCTokenNotAllowedException expected) {
        }

        // setup brings an activity to the resumed state; pausing and stopping it then puts the app
        // in the background, and idling the main looper for a second lets that handling run before
        // isUnlocked is checked.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        manager.unlockWithPin(bytes("1234"), false, result);
        assertEquals(true, result.await());
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(manager.isUnlocked());
    }

    @Test
    public void storedDataSurvivesARestartAndIsUnreadableWithoutTheKey() throws Exception {
        sdk.register("1234");
        manager = sdk.restart();
        assertEquals(BCSdkState.SDK_REGISTERED, manager.getState());
        assertEquals("privatra-1", manager.getPrivaTraID());
        TokenSdk.Result<Boolean> result = new TokenSdk.Result<>();
        manager.unlockWithPin(bytes("1234"), false, result);
        assertEquals(true, result.await());
        // The session id is the access token written by register, readable again after restart and
        // unlock.
        assertEquals("header.payload.signature", sdk.impl().tokenState.sessionId());

        // Reads the raw preferences file; none of the plain values may appear in its text, so they
        // must be stored in another form.
        SharedPreferences file = sdk.app.getSharedPreferences("at.privatra.sdk.token.BCTokenSharedPreferences", Context.MODE_PRIVATE);
        String stored = file.getAll().toString();
        assertFalse(stored.contains("privatra-1"));
        assertFalse(stored.contains("header.payload"));
        assertFalse(stored.contains("SDK_REGISTERED"));

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Removing the key under this alias leaves the stored data unusable; the next init reports
        // onResetInvalidKeystore exactly once and starts over as SDK_NEW.
        keyStore.deleteEntry("at.privatra.sdk.token.BC_TOKEN_CRYPTO");
        manager = sdk.restart();
        assertEquals(List.of("invalid keystore"), sdk.resets);
        assertEquals(BCSdkState.SDK_NEW, manager.getState());
    }

    @Test
    public void aNewPinKeepsThePinBoundValuesAndTheOldOneNoLongerUnlocks() throws Exception {
        sdk.register("1234");
        TokenSdk.Result<Boolean> result = new TokenSdk.Result<>();
        manager.unlockWithPin(bytes("1234"), false, result);
        assertEquals(true, result.await());
        TokenState state = sdk.impl().tokenState;
        // A secret derived while unlocked with the old PIN, compared with the current secret after
        // the change.
        byte[] walletSecret = state.generateSecret(BCRandomMode.URANDOM);

        assertTrue(state.changeSecret(bytes("56789012"), false, new byte[16]));
        // The PIN length follows the new eight-digit PIN, and the old four-digit PIN is rejected
        // below.
        assertEquals(8, manager.getPinLength());
        manager.lock();
        manager.unlockWithPin(bytes("1234"), false, result);
        assertTrue(result.await() instanceof BCTokenSDKLockedException);
        manager.unlockWithPin(bytes("56789012"), false, result);
        assertEquals(true, result.await());
        assertEquals("header.payload.signature", state.sessionId());
        assertFalse(java.util.Arrays.equals(walletSecret, state.currentSecret()));
    }

    @Test
    public void fingerprintUnlocksAfterAPinUnlockThatStoredIt() throws Exception {
        sdk.register("123456");
        TokenSdk.Result<Boolean> result = new TokenSdk.Result<>();
        // Passing true here makes fingerprint unlock active afterwards, as the next assertion
        // checks.
        manager.unlockWithPin(bytes("123456"), true, result);
        assertEquals(true, result.await());
        assertTrue(manager.isFingerprintActive());
        manager.lock();

        List<Object> events = new ArrayList<>();
        manager.unlockWithFingerprint(new BCTokenManager.BCTokenFingerprintCallback() {
            @Override
            public void onAuthenticationError(BCTokenFingerprintException exception) {
                events.add(exception);
            }

            @Override
            public void onAuthenticationFailed(BCTokenFingerprintException exception) {
                events.add(exception);
            }

            @Override
            public void onAuthenticationSucceeded() {
                events.add("succeeded");
            }

            @Override
            public void onUnlockError(BCTokenException exception) {
                events.add(exception);
            }

            @Override
            public void onUnlockResult(Boolean unlocked) {
                events.add(unlocked);
            }
        });
        // touch delivers a fingerprint match; exactly two events are expected,
        // onAuthenticationSucceeded followed by onUnlockResult(true).
        FingerprintStandIn.touch(sdk.app);
        TokenSdk.await(() -> events.size() == 2);
        assertEquals(List.of("succeeded", true), events);
        assertTrue(manager.isUnlocked());
    }

    @Test
    public void legalFollowsTheStoredVersions() throws Exception {
        // A one-element array lets the handler lambda read a version that the test changes later,
        // since lambdas may capture only effectively final variables.
        int[] version = {3};
        // the legal metadata server, trusted like a public one
        legalServer = TestHttpsServer.start(exchange -> {
            byte[] body = ("{\"version\":" + version[0] + ",\"legal\":{\"terms_and_conditions_url\":\"https://t\","
                    + "\"data_privacy_url\":\"https://p\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        String url = "https://127.0.0.1:" + legalServer.getAddress().getPort() + "/meta.json";
        sdk.register("1234");
        manager.setCustomLegalProvider(new BCCustomLegalProvider() {
            @Override
            public BCLegal mapLegalUrlResponse(String response) throws Exception {
                return BCLegal.fromJson(response);
            }

            @Override
            public String getLegalUrl() {
                return url;
            }
        });
        // Setting the provider starts a fetch in the background; getLegal turns non-null once
        // version 3 has been mapped by BCLegal.fromJson.
        TokenSdk.await(() -> manager.getLegal() != null);
        assertEquals(3, manager.getLegal().getVersion());
        assertEquals("https://p", manager.getPrivacyUrl());

        manager.acceptLegalTerms();
        // Once version 3 is accepted, getLegal returns null because nothing newer is pending.
        assertNull(manager.getLegal());

        version[0] = 4;
        TokenSdk.Result<BCLegal> synced = new TokenSdk.Result<>();
        // With the served version raised to 4, syncLegal fetches again, passes the new BCLegal to
        // the callback and leaves it pending in getLegal.
        manager.syncLegal(synced);
        assertEquals(4, ((BCLegal) synced.await()).getVersion());
        assertEquals(4, manager.getLegal().getVersion());
    }
}
