/*
 * Runs a vending session as a state machine kept in the current BCVendingMachineImpl.
 * connectToVendingMachine fetches the machine's products from the backend, then scans for the
 * device by name and opens the link; BCBluetoothConnection reports readiness through onConnected
 * and hands each machine packet to onPacket, which decides by state whether it is the welcome
 * packet, the machine's product selection or the vend result. selectProduct and pay run backend
 * calls on background tasks, and pay writes the backend's vend command to the machine. Async steps
 * capture their vm and check its state before acting, and one main-thread timeout is restarted at
 * each waiting phase.
 */
package at.privatra.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.util.Collections;

import at.privatra.sdk.core.BCBackgroundTask;

/**
 * Runs vending sessions: connection and packets from BCBluetoothConnection, backend calls through
 * VendingMachineRestClient, and the timeout that covers connecting and paying.
 */
class BCBluetoothManagerImpl implements BCBluetoothManager {

    private static final String TAG = "BCBluetoothManager";
    /**
     * Thirty seconds: the delay of the timeout task, restarted at connect, at product selection
     * and at payment.
     */
    static final long TIMEOUT_MS = 30000;

    final Context context;
    final VendingMachineRestClient restClient;
    /**
     * Given this manager so its GATT callbacks can call onConnected and onPacket.
     */
    final BCBluetoothConnection connection = new BCBluetoothConnection(this);
    volatile Listener listener;

    /**
     * Bound to the main looper, so the timeout task runs on the main thread whichever thread calls
     * startTimeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ConnectionTimeoutTask timeoutTask = new ConnectionTimeoutTask(this);
    /**
     * Gets a checkpoint at connect and one per backend answer; doLogTimeStepped logs them all at
     * the end of the session.
     */
    private final StepTimer stepTimer = new StepTimer(TAG, "vending session");
    /**
     * Volatile because scan callbacks, GATT callbacks, background tasks and the main thread all
     * read it; replaced, not reset, by each connect.
     */
    private volatile BCVendingMachineImpl currentVendingMachine;
    /**
     * Non-null only while a scan runs; stopScan relies on that.
     */
    private BluetoothLeScanner scanner;

    BCBluetoothManagerImpl(Context context, Environment environment) {
        this.context = context;
        this.restClient = new VendingMachineRestClient(context, environment, null);
    }

    @Override
    public Listener getListener() {
        return listener;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    BCVendingMachineImpl getCurrentVendingMachine() {
        return currentVendingMachine;
    }

    @Override
    public void connectToVendingMachine(String bleSsid) {
        // Any earlier scan or link is closed first, so the old session's Bluetooth callbacks have
        // no link left to act on.
        disconnect();
        final BCVendingMachineImpl vm = new BCVendingMachineImpl(bleSsid);
        // Publishing the new vm before the fetch lets its result tell whether this session is
        // still current.
        currentVendingMachine = vm;
        stepTimer.addCheckpoint("connect");
        startTimeout();
        // the machine's products first, then the Bluetooth link
        new BCBackgroundTask<Void, Integer, VendingMachineResponse>() {
            @Override
            protected VendingMachineResponse handleBackground(Void... voids) throws Exception {
                return restClient.getVendingMachine(vm.getBleSsid());
            }

            @Override
            protected void handleResult(VendingMachineResponse info) {
                vm.setMachineInfo(info);
                // The fetch may finish after another connect or a failure; the scan only starts
                // for the session that is still current and still connecting.
                if (vm == currentVendingMachine && vm.getState() == BCVendingMachineState.TRYING_TO_CONNECT) {
                    scan(vm);
                }
            }

            @Override
            protected void handleError(Exception e) {
                BCBluetoothLogger.error(TAG, "Could not get vending machine: " + e.getMessage());
                failConnect(vm, e);
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    private void scan(final BCVendingMachineImpl vm) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // Service, adapter or LE scanner may each be missing, the scanner when Bluetooth is off;
        // every such case fails the connect with a null cause, which userError turns into the
        // connection-failed text.
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            BCBluetoothLogger.error(TAG, "Bluetooth LE is off or missing.");
            failConnect(vm, null);
            return;
        }
        // Filters on an advertised name equal to bleSsid; low latency mode shortens the search.
        scanner.startScan(Collections.singletonList(new ScanFilter.Builder().setDeviceName(vm.getBleSsid()).build()),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BCVendingMachineImpl vm = currentVendingMachine;
            // The first result ends the scan; the checks below ignore further results and a
            // session that has failed or moved on meanwhile.
            stopScan();
            if (vm != null && vm.getDevice() == null && vm.getState() == BCVendingMachineState.TRYING_TO_CONNECT) {
                vm.setDevice(result.getDevice());
                connection.connect(context, result.getDevice());
            }
        }
    };

    private void stopScan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    /**
     * The machine's notifications are subscribed: it is expected to send its welcome packet.
     */
    void onConnected() {
        BCVendingMachineImpl vm = currentVendingMachine;
        // Only a connecting session advances; CONNECTED tells onPacket that the next packet is the
        // welcome packet.
        if (vm != null && vm.getState() == BCVendingMachineState.TRYING_TO_CONNECT) {
            vm.setState(BCVendingMachineState.CONNECTED);
        }
    }

    /**
     * A packet from the machine; its meaning follows from the session's state.
     */
    void onPacket(byte[] packet) {
        BCVendingMachineImpl vm = currentVendingMachine;
        if (vm == null) {
            return;
        }
        switch (vm.getState()) {
            case CONNECTED:
                // welcome packet
                new StartSessionTask(this, packet, vm).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
                break;
            case APP_PRODUCT_SELECTION:
                // product selected on the machine
                startPayment(vm, null, packet);
                break;
            case PAYMENT_DONE:
                // vend result
                new EndSessionTask(this, vm, packet).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
                break;
            default:
                // A packet in any other state, such as one arriving while a backend call is in
                // flight, is only logged.
                BCBluetoothLogger.debug(TAG, "Packet ignored in state " + vm.getState());
        }
    }

    @Override
    public void selectProduct(BCVendingMachineProduct product) {
        BCVendingMachineImpl vm = currentVendingMachine;
        // A choice in the app counts only while the product list is open for selection; later
        // calls are ignored.
        if (vm != null && vm.getState() == BCVendingMachineState.APP_PRODUCT_SELECTION) {
            startPayment(vm, product, null);
        }
    }

    /**
     * Announces the selected product to the backend: the app's product, or the machine's
     * selection packet.
     */
    private void startPayment(final BCVendingMachineImpl vm, final BCVendingMachineProduct product, final byte[] packet) {
        // PRODUCT_SELECTED is set before the backend call, so a second selection from the app or
        // the machine is ignored meanwhile.
        vm.setState(BCVendingMachineState.PRODUCT_SELECTED);
        startTimeout();
        new BCBackgroundTask<Void, Integer, PaymentInitResponse>() {
            @Override
            protected PaymentInitResponse handleBackground(Void... voids) throws Exception {
                // Exactly one of product and packet is non-null: an app choice sends the product
                // id, a machine choice sends the raw selection packet as Base64.
                PaymentInitResponse resp = product != null
                        ? restClient.startPurchaseProducts(vm.getSessionUuid(), product.getId())
                        : restClient.initializePayment(vm.getSessionUuid(), Base64.encodeToString(packet, Base64.DEFAULT));
                doLogTimeStepped(resp);
                return resp;
            }

            @Override
            protected void handleResult(PaymentInitResponse resp) {
                // The backend's product is stored in both cases, so a machine selection also gets
                // a name and price; the flag later chooses the finalize call.
                vm.setSelection(resp.getProduct(), product != null);
                // The state check keeps the listener quiet if the session moved on while the call
                // ran.
                if (listener != null && vm.getState() == BCVendingMachineState.PRODUCT_SELECTED) {
                    listener.didSelectProduct(vm, null);
                }
            }

            @Override
            protected void handleError(Exception e) {
                BCBluetoothLogger.error(TAG, "Could not select product: " + e.getMessage());
                cancelTimeout();
                vm.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                disconnect();
                if (listener != null) {
                    listener.didSelectProduct(vm, userError(e, R.string.privatra_sdk_bluetooth_error_vend_failure));
                }
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void pay(final String token, final String barcode) {
        final BCVendingMachineImpl vm = currentVendingMachine;
        // pay proceeds only after the backend accepted a selection; otherwise it returns without
        // any callback.
        if (vm == null || vm.getState() != BCVendingMachineState.PRODUCT_SELECTED || vm.getSelectedProduct() == null) {
            return;
        }
        startTimeout();
        new BCBackgroundTask<Void, Integer, Void>() {
            @Override
            protected Void handleBackground(Void... voids) throws Exception {
                // The finalize call matches where the product was chosen.
                FinalizePurchaseResponse resp = vm.isAppSelection()
                        ? restClient.finalizePurchaseProducts(vm.getSessionUuid(), token, barcode)
                        : restClient.finalizePayment(vm.getSessionUuid(), token, barcode);
                doLogTimeStepped(resp);
                // paid: the machine gets its vend command and answers with the vend result
                vm.setState(BCVendingMachineState.PAYMENT_DONE);
                // The Base64 payload is decoded to bytes; a failed send reaches handleError just
                // like a failed backend call.
                connection.send(Base64.decode(resp.getPayload(), Base64.DEFAULT));
                return null;
            }

            @Override
            protected void handleResult(Void aVoid) {
            }

            @Override
            protected void handleError(Exception e) {
                BCBluetoothLogger.error(TAG, "Could not pay: " + e.getMessage());
                cancelTimeout();
                vm.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                disconnect();
                if (listener != null) {
                    listener.didDropProduct(userError(e, R.string.privatra_sdk_bluetooth_error_vend_failure));
                }
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Backend refusals reach the listener unchanged, every other failure as the given text.
     */
    private Exception userError(Exception e, int message) {
        // Example: a BCRestBlueBuyStatusRestException carrying the backend's error text reaches
        // the app as it is, while any other exception, or the null cause from scan, becomes a
        // VendingMachineException with the given string resource.
        return e instanceof BCRestBlueBuyStatusRestException ? e : new VendingMachineException(context.getString(message));
    }

    private void failConnect(BCVendingMachineImpl vm, Exception e) {
        // Order matters: the timer is cancelled so it cannot fire for a session that already
        // failed, and the state is set before disconnecting so later callbacks see the failure.
        cancelTimeout();
        vm.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
        disconnect();
        if (listener != null) {
            listener.didConnectToVendingMachine(vm,
                    userError(e, R.string.privatra_sdk_bluetooth_error_connection_failed));
        }
    }

    /**
     * Drops the Bluetooth link to the current machine, if any.
     */
    void disconnect() {
        stopScan();
        connection.disconnect();
    }

    void startTimeout() {
        // Removing first keeps at most one timeout pending, and each restart gives the new phase
        // the full thirty seconds.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, TIMEOUT_MS);
    }

    void cancelTimeout() {
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * Records a backend answer in the session's step timings; the last one logs them.
     */
    void doLogTimeStepped(Object resp) {
        // The checkpoint is named after the response class, for example PaymentInitResponse.
        stepTimer.addCheckpoint(resp.getClass().getSimpleName());
        // EndSessionResponse closes the session, so its arrival logs all the timings.
        if (resp instanceof EndSessionResponse) {
            stepTimer.logTimings();
        }
    }
}
