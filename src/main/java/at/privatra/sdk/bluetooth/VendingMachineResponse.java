/*
 * Parses the machine's currency and product list from the backend; an error answer throws in the
 * base constructor before any field is read.
 */
package at.privatra.sdk.bluetooth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * {"currency": "EUR", "products": [{"id": 1, "name": "...", "price": 150}, ...]}
 */
class VendingMachineResponse extends BlueBuyResponse {

    private final String currency;
    private final List<BCVendingMachineProduct> products = new ArrayList<>();

    VendingMachineResponse(String bleSsid, JSONObject json) throws JSONException, BCRestBlueBuyStatusRestException {
        super(json);
        currency = json.getString("currency");
        // Products keep the order of the JSON array, and an empty array gives an empty list; a
        // product missing its id, name or price fails the whole parse with JSONException.
        JSONArray items = json.getJSONArray("products");
        for (int i = 0; i < items.length(); i++) {
            products.add(new BCVendingMachineProduct(items.getJSONObject(i)));
        }
    }

    String getCurrency() {
        return currency;
    }

    List<BCVendingMachineProduct> getProducts() {
        return products;
    }
}
