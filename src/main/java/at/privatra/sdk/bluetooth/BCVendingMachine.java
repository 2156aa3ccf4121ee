package at.privatra.sdk.bluetooth;

import java.util.List;

/**
 * A vending machine the app is connected to.
 */
public interface BCVendingMachine {

    String getBleSsid();

    BCVendingMachineState getState();

    List<BCVendingMachineProduct> getProducts();

    String getCurrency();

    BCVendingMachineProduct getSelectedProduct();
}
