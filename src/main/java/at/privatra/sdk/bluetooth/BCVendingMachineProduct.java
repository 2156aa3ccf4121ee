package at.privatra.sdk.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of a vending machine; the price is in the currency's minor unit.
 */
public class BCVendingMachineProduct {

    private final int id;
    private final String name;
    private final int price;

    BCVendingMachineProduct(JSONObject json) throws JSONException {
        id = json.getInt("id");
        name = json.getString("name");
        price = json.getInt("price");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }
}
