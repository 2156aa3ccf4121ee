/*
 * Parses the backend's answer to a product selection into the product being paid for; the base
 * constructor first turns an error answer into an exception.
 */
package at.privatra.sdk.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {"product": {"id": 1, "name": "...", "price": 150}}: the product the payment is for.
 */
class PaymentInitResponse extends BlueBuyResponse {

    private final BCVendingMachineProduct product;

    PaymentInitResponse(JSONObject json) throws JSONException, BCRestBlueBuyStatusRestException {
        super(json);
        product = new BCVendingMachineProduct(json.getJSONObject("product"));
    }

    BCVendingMachineProduct getProduct() {
        return product;
    }
}
