/*
 * One line of a RedeemProducts body: the item's id and how many to redeem, written by Gson as id
 * and quantity.
 */
package dk.oblarel.venue.models.venueapi;

public class SellableRedeemLine {
    private int id;
    private int quantity;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
