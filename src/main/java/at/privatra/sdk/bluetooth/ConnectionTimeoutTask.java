package at.privatra.sdk.bluetooth;

/**
 * Connection timeout handler.
 */
class ConnectionTimeoutTask implements Runnable {

    final BCBluetoothManagerImpl manager;

    ConnectionTimeoutTask(BCBluetoothManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void run() {

        // No current machine means nothing to time out.
        BCVendingMachineImpl vendingMachine = manager.getCurrentVendingMachine();
        if (vendingMachine == null) {
            return;
        }

        // depending on the current state of current vending machine
        // we are either stuck connecting to if or during payment.
        switch (vendingMachine.getState()) {

            case TRYING_TO_CONNECT:
            case CONNECTED: {
                // so we are still trying to connect to vending machine.
                // -> do disconnect BT and call didConnectToVendingMachine with an error.

                BCBluetoothLogger.error("BCBluetoothManager",
                        "Could not connect to vending machine: " +
                                "Timeout reached. Probably we did not receive " +
                                "welcome packet from vending machine.");

                // Set before disconnecting, so a start-session reply arriving later fails the
                // CONNECTED check and is not reported as success.
                vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);

                // disconnect BT if still connected
                manager.disconnect();

                if (manager.listener != null) {
                    String error = manager.context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed);
                    manager.listener.didConnectToVendingMachine(vendingMachine,
                            new VendingMachineException(error));
                }
                break;
            }
            case PRODUCT_SELECTED:
            // During payment the failure goes out through didDropProduct, not
            // didConnectToVendingMachine.
            case PAYMENT_DONE: {
                // so we wait for DROP_PRODUCT but we never got it
                // during payment, so we have to
                // -> call didDropProduct callback with an error

                vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);

                // disconnect BT if still connected
                manager.disconnect();

                if (manager.listener != null) {
                    String error = manager.context.getString(
                            R.string.privatra_sdk_bluetooth_error_payment_done_failure);
                    manager.listener.didDropProduct(new VendingMachineException(error));
                }

                break;
            }
        }
    }
}
