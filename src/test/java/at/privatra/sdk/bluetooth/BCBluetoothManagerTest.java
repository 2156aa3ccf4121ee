package at.privatra.sdk.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import at.privatra.sdk.core.network.TestHttpsServer;

// the SDK's own code, without the venue app's start
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BCBluetoothManagerTest {

    private static final String PRODUCT = "{\"id\":7,\"name\":\"Water\",\"price\":150}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Map<String, String> backendSaw = new ConcurrentHashMap<>();
    private HttpsServer backend;
    private BCBluetoothManagerImpl manager;

    @Before
    public void setUp() throws Exception {
        backend = TestHttpsServer.start(this::vendingBackend);
        manager = (BCBluetoothManagerImpl) BCBluetoothManager.Instance.init(app, BCBluetoothManager.Environment.STAGING);
        manager.restClient.updateRootUrl(app, BCBluetoothManager.Environment.STAGING,
                "127.0.0.1:" + backend.getAddress().getPort());
        manager.setListener(new BCBluetoothManager.Listener() {
            @Override
            public void didConnectToVendingMachine(BCVendingMachine vm, Exception error) {
                events.add("connected " + (error == null ? "" : error.getMessage()));
            }

            @Override
            public void didSelectProduct(BCVendingMachine vm, Exception error) {
                events.add("selected " + (error == null ? vm.getSelectedProduct().getName() : error.getMessage()));
            }

            @Override
            public void didDropProduct(Exception error) {
                events.add("dropped " + (error == null ? "" : error.getMessage()));
            }
        });
    }

    @After
    public void tearDown() {
        TestHttpsServer.stop(backend);
    }

    @Test
    public void sessionStartsWithTheMachine() throws Exception {
        BCVendingMachineImpl vm = startSession(new VendingMachineStandIn(app, "VM-42", false));
        assertEquals("s-1", vm.getSessionUuid());
        assertEquals(base64("SESSION s-1"), vm.getPayload());
        assertEquals("HELLO VM-42", backendSaw.get("start_session"));
    }

    @Test
    public void productIsPaidAndSessionEnds() throws Exception {
        VendingMachineStandIn machine = new VendingMachineStandIn(app, "VM-42", false);
        BCVendingMachineImpl vm = startSession(machine);
        machine.pressProduct(7);
        await(() -> events.contains("selected Water"));
        manager.pay("token-1", "barcode-1");
        await(() -> events.contains("dropped ") && machine.received.size() == 2);
        assertEquals("token-1", backendSaw.get("finalize_payment"));
        assertEquals("DROPPED 7", backendSaw.get("end_session"));
        assertEquals(Arrays.asList("VEND 7", "END s-1"), machine.received);
        assertEquals(BCVendingMachineState.VENDING_COMPLETE, vm.getState());
    }

    @Test
    public void silentMachineTimesOut() throws Exception {
        new VendingMachineStandIn(app, "VM-42", true);
        manager.connectToVendingMachine("VM-42");
        await(() -> manager.getCurrentVendingMachine().getState() == BCVendingMachineState.CONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BCBluetoothManagerImpl.TIMEOUT_MS));
        assertEquals(Arrays.asList("connected " + app.getString(R.string.privatra_sdk_bluetooth_error_connection_failed)), events);
        assertEquals(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR, manager.getCurrentVendingMachine().getState());
    }

    private BCVendingMachineImpl startSession(VendingMachineStandIn machine) throws InterruptedException {
        manager.connectToVendingMachine("VM-42");
        await(() -> events.contains("connected "));
        BCVendingMachineImpl vm = manager.getCurrentVendingMachine();
        assertEquals(BCVendingMachineState.APP_PRODUCT_SELECTION, vm.getState());
        return vm;
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(events.toString(), condition.getAsBoolean());
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP);
    }

    private static String decode(String payload) {
        return new String(Base64.decode(payload, Base64.DEFAULT), StandardCharsets.US_ASCII);
    }

    /**
     * The vending backend's answers for one machine with one product; it notes the machine payload
     * (or the payment token) each call brings.
     */
    private void vendingBackend(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> query = new ConcurrentHashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        if (query.containsKey("payload")) {
            backendSaw.put(call, decode(query.get("payload")));
        } else if (query.containsKey("token")) {
            backendSaw.put(call, query.get("token"));
        }
        String answer;
        switch (call) {
            case "get_vending_machine":
                answer = "{\"currency\":\"EUR\",\"products\":[" + PRODUCT + "]}";
                break;
            case "start_session":
                answer = "{\"session_uuid\":\"s-1\",\"payload\":\"" + base64("SESSION s-1") + "\"}";
                break;
            case "initialize_payment":
                answer = "{\"product\":" + PRODUCT + "}";
                break;
            case "finalize_payment":
                answer = "{\"payload\":\"" + base64("VEND 7") + "\"}";
                break;
            case "end_session":
                answer = "{\"payload\":\"" + base64("END " + query.get("session_uuid")) + "\"}";
                break;
            default:
                answer = "{\"error\":\"unknown call\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
