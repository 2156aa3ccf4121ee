/*
 * Starts a server session for a connected vending machine on a background thread and reports the
 * outcome to the manager's listener on the main thread. handleBackground Base64-encodes the
 * machine's payload, posts it with the device name, logs the timing and cancels the connection
 * timeout. It keeps the returned session uuid and payload only while the machine is still
 * CONNECTED. handleResult then advances SESSION_STARTED to APP_PRODUCT_SELECTION and reports
 * success, while handleError marks the machine failed, disconnects and reports the error.
 */
package at.privatra.sdk.bluetooth;

import android.util.Base64;

import at.privatra.sdk.core.BCBackgroundTask;

/**
 * Start session handler.
 */
class StartSessionTask extends BCBackgroundTask<Void, Integer, Void> {

    final BCBluetoothManagerImpl manager;
    final byte[] payload;
    final BCVendingMachineImpl vendingMachine;

    /**
     * Constructor
     *
     * @param manager Context Manager
     * @param payload payload
     * @param vm VendingMachineImpl object
     */
    StartSessionTask(BCBluetoothManagerImpl manager, byte[] payload, BCVendingMachineImpl vm) {
        this.manager = manager;
        this.payload = payload;
        vendingMachine = vm;
    }

    @Override
    protected Void handleBackground(Void... voids) throws Exception {
        String payloadStr = Base64.encodeToString(payload, Base64.DEFAULT);

        StartSessionResponse resp = manager.restClient.startSession(vendingMachine.getDevice().getName(), payloadStr);
        manager.doLogTimeStepped(resp);
        manager.cancelTimeout();


        // The timeout task may have set an error state while the request was in flight, so a late
        // response is ignored instead of reviving that machine.
        if (vendingMachine.getState() == BCVendingMachineState.CONNECTED) {
            vendingMachine.setSessionUuid(resp.getSessionUuid());
            vendingMachine.setPayload(resp.getPayload());
            vendingMachine.setState(BCVendingMachineState.SESSION_STARTED);
        }

        return null;
    }

    @Override
    protected void handleError(Exception e) {
        BCBluetoothLogger.error("BCBluetoothManager", "Could not start session with vending machine.");

        // The timeout task has already reported the failure when it set the error state.
        if (vendingMachine.getState() == BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR) {
            return;
        }

        vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);

        // disconnect from BT
        manager.disconnect();

        if (manager.listener != null) {
            // A BCRestBlueBuyStatusRestException reaches the listener unchanged; any other failure
            // is replaced by the generic connection-failed message.
            if (!(e instanceof BCRestBlueBuyStatusRestException)) {
                String error = manager.context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed);
                e = new VendingMachineException(error);
            }

            manager.listener.didConnectToVendingMachine(vendingMachine, e);
        }
    }

    @Override
    protected void handleResult(Void aVoid) {
        // With no listener the state stays SESSION_STARTED.
        if (manager.listener != null) {
            // only update state if the session is still in SESSION_STARTED state
            if (vendingMachine.getState() == BCVendingMachineState.SESSION_STARTED) {
                vendingMachine.setState(BCVendingMachineState.APP_PRODUCT_SELECTION);
                manager.listener.didConnectToVendingMachine(vendingMachine, null);
            }
        }
    }
}
