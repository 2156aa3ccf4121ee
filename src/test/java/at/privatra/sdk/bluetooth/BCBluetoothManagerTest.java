/*
 * Robolectric tests that drive BCBluetoothManagerImpl through connect, select, pay, refusal and
 * timeout, using VendingMachineStandIn as the machine. The listener set in setUp turns each
 * callback into a string in events. The tests poll that list with await, which also runs pending
 * main-looper work so callbacks posted there get delivered. Before the manager is created, setUp
 * replaces the default SSL socket factory with one that accepts the backend CA. tearDown restores
 * the factory saved when the test instance was made.
 */
package at.privatra.sdk.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Vending sessions from BCBluetoothManager's public calls, with the machine stand-in and the
 * Privatra backend stand-in (stubs/run.sh starts it on the address strings_bluetooth.xml names).
 */
// the SDK's own code, without the venue app's start
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BCBluetoothManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, so listener callbacks can add entries while await reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Read when JUnit creates the instance for each test, before setUp replaces the default, so
     * tearDown can put the original back.
     */
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private BCBluetoothManagerImpl manager;

    @Before
    public void setUp() throws Exception {
        // The default factory is swapped before init, so HTTPS connections that use
        // HttpsURLConnection's default factory afterwards accept the backend's certificate.
        trustBackendCa(app);
        // The cast gives access to getCurrentVendingMachine and the other methods of the
        // implementation class that the tests use.
        manager = (BCBluetoothManagerImpl) BCBluetoothManager.Instance.init(app, BCBluetoothManager.Environment.SANDBOX);
        manager.setListener(new BCBluetoothManager.Listener() {
            @Override
            public void didConnectToVendingMachine(BCVendingMachine vm, Exception error) {
                // Nothing follows "connected " on success, so the exact string "connected " (with
                // its trailing space) marks a successful connect, and an error appends its
                // message.
                events.add("connected " + (error == null ? "" : error.getMessage()));
            }

            @Override
            public void didSelectProduct(BCVendingMachine vm, Exception error) {
                // On success the selected product's name, for example "selected Water". On error
                // the message, for example "selected unknown_product".
                events.add("selected " + (error == null ? ((BCVendingMachineImpl) vm).getSelectedProduct().getName() : error.getMessage()));
            }

            @Override
            public void didDropProduct(Exception error) {
                // Like connect, "dropped " followed by nothing marks a successful drop.
                events.add("dropped " + (error == null ? "" : error.getMessage()));
            }
        });
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    @Test
    public void sessionStartsWithTheMachine() throws Exception {
        // silentMachineTimesOut passes true instead of false.
        BCVendingMachineImpl vm = startSession(new VendingMachineStandIn(app, "VM-42", false));
        // the backend answers "SESSION <its session uuid>" for the machine
        assertEquals("SESSION " + vm.getSessionUuid(), decode(vm.getPayload()));
        // The machine offers three products; the tests below use names for numbers 1 and 2.
        assertEquals(3, vm.getProducts().size());
    }

    @Test
    public void productIsPaidAndSessionEnds() throws Exception {
        VendingMachineStandIn machine = new VendingMachineStandIn(app, "VM-42", false);
        BCVendingMachineImpl vm = startSession(machine);
        // The product is pressed on the machine rather than chosen in the app. Number 1 is Water,
        // which later shows up as "VEND 1".
        machine.pressProduct(1);
        await(() -> events.contains("selected Water"));
        manager.pay("token-1", "barcode-1");
        // Waits for the second machine message as well as the drop, so the END line is present
        // before the list is compared.
        await(() -> events.contains("dropped ") && machine.received.size() == 2);
        // The vend comes first, then the end of the session, carrying the session's uuid.
        assertEquals(Arrays.asList("VEND 1", "END " + vm.getSessionUuid()), machine.received);
        assertEquals(BCVendingMachineState.VENDING_COMPLETE, vm.getState());
    }

    @Test
    public void productChosenInTheAppIsPaid() throws Exception {
        VendingMachineStandIn machine = new VendingMachineStandIn(app, "VM-42", false);
        BCVendingMachineImpl vm = startSession(machine);
        // List index 1 is the machine's product number 2: Energy bar, sent as "VEND 2". Pressing
        // number 1 on the machine gives Water and "VEND 1".
        manager.selectProduct(vm.getProducts().get(1));
        await(() -> events.contains("selected Energy bar"));
        manager.pay("token-1", "barcode-1");
        await(() -> events.contains("dropped "));
        assertEquals("VEND 2", machine.received.get(0));
    }

    @Test
    public void refusalOfTheBackendReachesTheListener() throws Exception {
        VendingMachineStandIn machine = new VendingMachineStandIn(app, "VM-42", false);
        BCVendingMachineImpl vm = startSession(machine);
        // 99 is not among the three products. The backend's answer reaches the listener as the
        // selection error, and the machine ends in NOT_CONNECTED_DUE_TO_ERROR.
        machine.pressProduct(99);
        await(() -> events.contains("selected unknown_product"));
        assertEquals(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR, vm.getState());
    }

    @Test
    public void silentMachineTimesOut() throws Exception {
        // Not started through startSession, because that waits for a successful "connected "
        // event.
        new VendingMachineStandIn(app, "VM-42", true);
        manager.connectToVendingMachine("VM-42");
        // Waits on the state, because here the connect event only arrives with the timeout.
        await(() -> manager.getCurrentVendingMachine().getState() == BCVendingMachineState.CONNECTED);
        // idleFor moves the main looper's clock on by TIMEOUT_MS and runs the delayed tasks due in
        // that span, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BCBluetoothManagerImpl.TIMEOUT_MS));
        // Exactly one event: the failed connect with the connection-failed string. No selection or
        // drop was reported.
        assertEquals(Arrays.asList("connected " + app.getString(R.string.privatra_sdk_bluetooth_error_connection_failed)), events);
        assertEquals(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR, manager.getCurrentVendingMachine().getState());
    }

    /**
     * Always connects to "VM-42", so the machine must be created with that id. The session must
     * reach APP_PRODUCT_SELECTION after a successful connect.
     */
    private BCVendingMachineImpl startSession(VendingMachineStandIn machine) throws InterruptedException {
        manager.connectToVendingMachine("VM-42");
        await(() -> events.contains("connected "));
        BCVendingMachineImpl vm = manager.getCurrentVendingMachine();
        assertEquals(BCVendingMachineState.APP_PRODUCT_SELECTION, vm.getState());
        return vm;
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds. Each round runs the main looper's pending
        // tasks, so callbacks posted there arrive.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On failure, the assertion message lists the events recorded so far.
        assertTrue(events.toString(), condition.getAsBoolean());
    }

    private static String decode(String payload) {
        // The payload is Base64 text. new String uses the platform default charset.
        return new String(android.util.Base64.decode(payload, android.util.Base64.DEFAULT));
    }

    /**
     * The phone trusts the backend's CA, the SDK's raw CA resource, as a device trusts the real
     * backend's.
     */
    public static void trustBackendCa(Context app) throws Exception {
        // Looked up by name at run time. A missing resource gives 0, and openRawResource then
        // throws Resources.NotFoundException.
        int ca = app.getResources().getIdentifier("privatra_root_ca_cert", "raw", app.getPackageName());
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) initializes an empty key store.
        trusted.load(null);
        try (InputStream in = app.getResources().openRawResource(ca)) {
            trusted.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust managers built from this store accept only certificates that chain to its one
        // entry, not the system CAs.
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers, so no client certificate is sent; null randomness uses the default
        // source.
        context.init(null, tmf.getTrustManagers(), null);
        // Sets the default for the whole process, which is why tearDown restores the saved
        // factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }
}
