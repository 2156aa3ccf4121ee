package dk.oblarel.venue.models.venueapi;

import java.util.ArrayList;
import java.util.List;

/**
 * Request body of a redeem: the products and quantities to redeem.
 */
public class RedeemProducts {
    private List<SellableRedeemLine> products = new ArrayList<>();

    public void addSellableRedeemLine(SellableRedeemLine line) {
        products.add(line);
    }

    public List<SellableRedeemLine> getProducts() {
        return products;
    }
}
