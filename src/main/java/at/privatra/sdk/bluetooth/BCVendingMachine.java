package at.privatra.sdk.bluetooth;

import java.util.List;

/**
 * A vending machine the app is connected to.
 */
public interface BCVendingMachine {

    List<BCVendingMachineProduct> getProducts();

    String getCurrency();
}
