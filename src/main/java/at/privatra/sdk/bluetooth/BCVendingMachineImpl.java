/*
 * Holds one vending session's data: the name it was reached by, the session state, the found
 * device, backend session data, and the product list and selection. BCBluetoothManagerImpl creates
 * a new one per connect and reads and writes it from several threads; only state is volatile, the
 * other fields are plain.
 */
package at.privatra.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Vending machine model; the state is written from the main, Bluetooth and background threads.
 */
class BCVendingMachineImpl implements BCVendingMachine {

    private final String bleSsid;
    /**
     * Starts as TRYING_TO_CONNECT, which the product fetch, the scan result and onConnected all
     * require before they act.
     */
    private volatile BCVendingMachineState state = BCVendingMachineState.TRYING_TO_CONNECT;
    /**
     * Set by the first scan result; once it is non-null, later results are ignored.
     */
    private BluetoothDevice device;
    private String sessionUuid;
    private String payload;
    private byte[] responseData;
    /**
     * Null until the backend returns the product list.
     */
    private List<BCVendingMachineProduct> products;
    private String currency;
    /**
     * The backend's product for the payment, null until payment init returns; pay refuses to run
     * without it.
     */
    private BCVendingMachineProduct selectedProduct;
    // true when the product was selected in the app, false when on the machine
    private boolean appSelection;

    BCVendingMachineImpl(String bleSsid) {
        this.bleSsid = bleSsid;
    }

    String getBleSsid() {
        return bleSsid;
    }

    BCVendingMachineState getState() {
        return state;
    }

    void setState(BCVendingMachineState state) {
        this.state = state;
    }

    BluetoothDevice getDevice() {
        return device;
    }

    void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    String getSessionUuid() {
        return sessionUuid;
    }

    void setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
    }

    String getPayload() {
        return payload;
    }

    void setPayload(String payload) {
        this.payload = payload;
    }

    byte[] getResponseData() {
        return responseData;
    }

    void setResponseData(byte[] responseData) {
        this.responseData = responseData;
    }

    @Override
    public List<BCVendingMachineProduct> getProducts() {
        return products;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    void setMachineInfo(VendingMachineResponse info) {
        // Keeps the response's list itself rather than a copy.
        products = info.getProducts();
        currency = info.getCurrency();
    }

    BCVendingMachineProduct getSelectedProduct() {
        return selectedProduct;
    }

    boolean isAppSelection() {
        return appSelection;
    }

    void setSelection(BCVendingMachineProduct product, boolean appSelection) {
        this.selectedProduct = product;
        this.appSelection = appSelection;
    }
}
