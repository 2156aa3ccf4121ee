package at.privatra.sdk.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The backend jobs of BCTokenManager against the running Privatra backend stand-in
 * (stubs/privatra-backend, started by stubs/run.sh): registration, payments over the channel,
 * card removal, PIN change and reset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BCTokenBackendTest {

    /**
     * UTF-8 bytes of a four-digit PIN, used for setup, for unlocking and as the old PIN in
     * changePin.
     */
    private static final byte[] PIN = TokenSdk.bytes("1357");

    private TokenSdk sdk;
    private BCTokenManager manager;
    private String privatraId;
    /**
     * Each reference holds the argument array of the latest matching callback and stays null until
     * one arrives, so tests poll for a non-null value.
     */
    private final AtomicReference<Object[]> confirmation = new AtomicReference<>();
    private final AtomicReference<Object[]> charge = new AtomicReference<>();
    private final AtomicReference<Object[]> merchantToken = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        sdk = new TokenSdk();
        // restart clears the singletons and calls init; the TokenSdk constructor has just emptied
        // the key store, so every test gets a new manager on a fresh device.
        manager = sdk.restart();
    }

    /** setupPin registers a wallet and ends in SDK_REGISTERED with the wallet's cards listed. */
    @Test
    public void setupPinRegistersWallet() throws Exception {
        JSONObject wallet = register();
        assertEquals(BCSdkState.SDK_REGISTERED, manager.getState());
        List<BCCard> cards = manager.getOfflineCards();
        assertEquals(1, cards.size());
        // Exactly one card is listed after registration, and its id must be a key of the backend's
        // cards object.
        assertTrue(wallet.getJSONObject("cards").has(cards.get(0).getId()));
    }

    /** An order pushed on the channel reaches the payment callback, and its approval the backend. */
    @Test
    public void orderIsApproved() throws Exception {
        register();
        awaitJoined();
        // A non-null body makes control send a POST; the reply describes the pushed order,
        // including the card_id and code compared below.
        JSONObject order = control("order", new JSONObject());
        TokenSdk.await(() -> confirmation.get() != null);
        Object[] request = confirmation.get();
        // request is {cardId, paymentId, pinRequired, amount, transactionType}, so index 3 is the
        // amount 250 and index 1 the payment id, boxed as a Long.
        assertEquals(order.getString("card_id"), request[0]);
        assertEquals(250, request[3]);

        TokenSdk.Result<Boolean> approved = new TokenSdk.Result<>();
        // The payment id from the callback selects the request to approve; the backend then
        // records it first in approvals with state APPROVED.
        manager.approvePayment((Long) request[1], null, 1, approved);
        assertEquals(true, approved.await());
        JSONObject approval = wallet().getJSONArray("approvals").getJSONObject(0);
        assertEquals(order.getString("code"), approval.getString("code"));
        assertEquals("APPROVED", approval.getString("state"));
    }

    /** A charge pushed on the channel reaches onPaymentDidSucceed and is acknowledged. */
    @Test
    public void chargeSucceedsAndIsAcknowledged() throws Exception {
        register();
        awaitJoined();
        JSONObject pushed = control("charge", new JSONObject().put("amount", 480));
        TokenSdk.await(() -> charge.get() != null);
        Object[] succeeded = charge.get();
        assertEquals(pushed.getString("card_id"), succeeded[0]);
        // charge holds {orderId, code} from onPaymentDidSucceed, so index 1 is the callback's code
        // argument, which is expected to equal the pushed amount 480.
        assertEquals(480, succeeded[1]);
        long id = pushed.getJSONObject("meta").getLong("id");
        // Polls until the text of the backend's acks array contains the charge's meta id; while
        // acks is absent, optJSONArray gives null and String.valueOf turns it into "null", so the
        // check simply keeps failing.
        TokenSdk.await(() -> String.valueOf(wallet().optJSONArray("acks")).contains(String.valueOf(id)));
    }

    /** A charge pushed while the socket was closed is replayed as cached_events on the next join. */
    @Test
    public void missedChargeIsReplayedOnRejoin() throws Exception {
        register();
        awaitJoined();
        // Waiting for online to drop to 0 after lock ensures the charge below is pushed while the
        // wallet is offline, so it can arrive only as a replay on the next join.
        manager.lock();
        TokenSdk.await(() -> wallet().optInt("online") == 0);
        JSONObject pushed = control("charge", new JSONObject().put("amount", 120));
        TokenSdk.Result<Boolean> unlocked = new TokenSdk.Result<>();
        // Unlocking reconnects the channel, and its join delivers the cached charge with amount
        // 120.
        manager.unlockWithPin(PIN, false, unlocked);
        assertEquals(true, unlocked.await());
        TokenSdk.await(() -> charge.get() != null);
        assertEquals(pushed.getString("card_id"), charge.get()[0]);
        assertEquals(120, charge.get()[1]);
    }

    /** A merchant token confirmation request reaches its callback and its confirmation the backend. */
    @Test
    public void merchantTokenIsConfirmed() throws Exception {
        register();
        awaitJoined();
        control("merchant_token", new JSONObject());
        TokenSdk.await(() -> merchantToken.get() != null);
        TokenSdk.Result<Boolean> confirmed = new TokenSdk.Result<>();
        // Index 1 of merchantToken is the paymentId passed to onRequestMerchantTokenConfirmation.
        manager.approveMerchantTokenRequest((Long) merchantToken.get()[1], confirmed);
        assertEquals(true, confirmed.await());
        assertEquals("confirmed", wallet().getJSONArray("merchantTokens").getJSONObject(0).getString("state"));
    }

    /** removeCard deletes the card and changePin the secret on the backend. */
    @Test
    public void removeCardAndChangePinChangeBackend() throws Exception {
        JSONObject before = register();
        // The id is read before removal, because getOfflineCards is empty afterwards.
        String cardId = manager.getOfflineCards().get(0).getId();
        TokenSdk.Result<Boolean> removed = new TokenSdk.Result<>();
        manager.removeCard(cardId, removed);
        assertEquals(true, removed.await());
        assertFalse(wallet().getJSONObject("cards").has(cardId));
        assertTrue(manager.getOfflineCards().isEmpty());

        TokenSdk.Result<Boolean> changed = new TokenSdk.Result<>();
        manager.changePin(PIN, TokenSdk.bytes("2468"), false, changed);
        assertEquals(true, changed.await());
        // The secret captured by register before the change must differ from the backend's current
        // secret after the PIN moved from 1357 to 2468.
        assertNotEquals(before.getString("secret"), wallet().getString("secret"));
    }

    /** reset deletes the wallet on the backend and returns the SDK to SDK_NEW. */
    @Test
    public void resetDeletesWallet() throws Exception {
        register();
        manager.reset();
        // reset finishes asynchronously, so the state is polled rather than asserted at once.
        TokenSdk.await(() -> manager.getState() == BCSdkState.SDK_NEW);
        assertTrue(wallet().getBoolean("deleted"));
    }

    // ---- helpers ----

    private JSONObject register() throws Exception {
        manager.setPaymentCallback(new PaymentCallback());
        TokenSdk.Result<Boolean> done = new TokenSdk.Result<>();
        // setupPin must report true before privatraId is read, because wallet() matches on that
        // id.
        manager.setupPin(PIN, "user-1", false, done);
        assertEquals(true, done.await());
        privatraId = manager.getPrivaTraID();
        return wallet();
    }

    private void awaitJoined() throws Exception {
        // joins counts channel joins on the backend; until it is positive, a pushed event could be
        // sent before the SDK is listening.
        TokenSdk.await(() -> wallet().optInt("joins") > 0);
    }

    /** The stand-in's record of the wallet this SDK registered. */
    private JSONObject wallet() {
        // Fetches the whole state with a GET (body null) and scans it in order for the matching
        // privatraId. Checked exceptions become an AssertionError, so that wallet() can be called
        // inside the BooleanSupplier lambdas given to await. The "no wallet" AssertionError is an
        // Error, not an Exception, so it passes the catch unwrapped.
        try {
            JSONArray wallets = control("state", null).getJSONArray("wallets");
            for (int i = 0; i < wallets.length(); i++) {
                if (wallets.getJSONObject(i).getString("privatraId").equals(privatraId)) {
                    return wallets.getJSONObject(i);
                }
            }
            throw new AssertionError("no wallet " + privatraId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the stand-in's control endpoint over HTTPS, trusting the SDK's root CA resource. */
    private JSONObject control(String route, JSONObject body) throws Exception {
        // A new in-memory trust store is built on every call, holding only the root certificate
        // from the app's raw resource, so the connection accepts only a chain up to that CA and
        // not the default trust.
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null);
        try (InputStream root = sdk.app.getResources().openRawResource(R.raw.privatra_root_ca_cert)) {
            trust.setCertificateEntry("root", CertificateFactory.getInstance("X.509").generateCertificate(root));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(null, tmf.getTrustManagers(), null);
        // The URL is fixed, so the backend must already be listening on port 18443; the route is
        // appended under /control/.
        HttpsURLConnection con = (HttpsURLConnection) new URL("https://127.0.0.1:18443/control/" + route).openConnection();
        con.setSSLSocketFactory(ssl.getSocketFactory());
        // A null body means GET; otherwise the JSON is sent as a UTF-8 POST body.
        if (body != null) {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (Scanner in = new Scanner(con.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // response as one token; an empty response would throw NoSuchElementException.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /**
     * Records only the three callbacks the tests check; the other callbacks do nothing.
     */
    private class PaymentCallback implements BCTokenManager.BCTokenPaymentCallback {
        @Override
        public void onRequestPaymentConfirmation(String cardId, long paymentId, boolean pinRequired, int amount, String currency,
                                                 String currencySymbol, String merchantName, boolean acceptTips, int[] tipHints,
                                                 BCTransactionType transactionType) {
            // Stores five of the ten arguments, in the order the tests index: 0 card id, 1 payment
            // id, 3 amount.
            confirmation.set(new Object[]{cardId, paymentId, pinRequired, amount, transactionType});
        }

        @Override
        public void onPaymentDidSucceed(String orderId, int code, String message, String merchantName, String cardId) {
            charge.set(new Object[]{orderId, code});
        }

        @Override
        public void onPaymentDidFail(String orderId, int code, String message, String merchantName, String cardId) {
        }

        @Override
        public void onMerchantTokenUpdate(BCMerchantTokenMessage message) {
        }

        @Override
        public void onReceiveNotification(String cardId, long notificationId, String title, String message, BCNotificationType type) {
        }

        @Override
        public void onRequestMerchantTokenConfirmation(String cardId, long paymentId, String merchantName, int tokenType,
                                                       String currency, String currencySymbol, String message) {
            merchantToken.set(new Object[]{cardId, paymentId});
        }

        @Override
        public void onTokenBurned(String cardId, boolean burned) {
        }
    }
}
