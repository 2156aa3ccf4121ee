package at.privatra.sdk.bluetooth;

import android.util.Base64;

import at.privatra.sdk.core.BCBackgroundTask;

/**
 * End session handler.
 */
class EndSessionTask extends BCBackgroundTask<Void, Integer, Void> {

    final BCBluetoothManagerImpl manager;
    final BCVendingMachineImpl vendingMachine;
    final byte[] payload;

    /**
     * Constructor
     *
     * @param manager Context Manager
     * @param vm VendingMachineImpl object
     * @param payload payload
     */
    EndSessionTask(BCBluetoothManagerImpl manager, BCVendingMachineImpl vm, byte[] payload) {
        this.manager = manager;
        vendingMachine = vm;
        this.payload = payload;
    }

    @Override
    protected Void handleBackground(Void... voids) throws Exception {
        String payloadStr = Base64.encodeToString(payload, Base64.DEFAULT);
        EndSessionResponse resp =
                manager.restClient.endSession(vendingMachine.getSessionUuid(), payloadStr);
        manager.doLogTimeStepped(resp);
        manager.cancelTimeout();

        // only send didDropProduct if the payment is done
        if ((vendingMachine.getState() == BCVendingMachineState.PAYMENT_DONE) &&
                (manager.listener != null)) {
            // Called on the background thread, not the main thread; a null argument means the
            // product dropped without error.
            manager.listener.didDropProduct(null);
        }

        // ok we get here, we made a payment
        // we finished vending also if we get an error here, we don't check for error(message)
        vendingMachine.setState(BCVendingMachineState.VENDING_COMPLETE);

        // The decoded reply is stored first, then sent back to the machine over Bluetooth.
        vendingMachine.setResponseData(Base64.decode(resp.getPayload(), Base64.DEFAULT));

        // State is already VENDING_COMPLETE here, so if sending throws, handleError sees that as
        // the previous state and reports no drop failure.
        manager.connection.send(vendingMachine.getResponseData());

        return null;
    }

    @Override
    protected void handleError(Exception e) {
        // we failed to close the session
        BCBluetoothLogger.error("BCBluetoothManager", "Could not end session.");

        // vending failed
        // ==========================================================================

        // disconnect BT immediately
        manager.cancelTimeout();
        // Kept before the state is overwritten, because the check below needs the state the
        // failure happened in.
        BCVendingMachineState previousState = vendingMachine.getState();
        vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
        manager.disconnect();

        // only send didDropProduct if
        // this is the first session close message error message
        // so we know the issue is on paying
        if (previousState == BCVendingMachineState.PAYMENT_DONE &&
                (manager.listener != null)) {
            String error = manager.context.getString(R.string.privatra_sdk_bluetooth_error_vend_failure);
            manager.listener.didDropProduct(new VendingMachineException(error));
        }
    }

    @Override
    protected void handleResult(Void aVoid) {
        // no new state
        // no callback
    }
}
