/*
 * A product in the customer's wallet, read by Gson from the products list; the setters let the app
 * change fields after reading.
 */
package dk.oblarel.venue.models.venueapi;

public class Product {
    private int id;
    private String productName;
    private int quantity;
    private String siteName;
    /**
     * The one field with only a getter.
     */
    private String backgroundImage;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    @Override
    public String toString() {
        // Quantity 2, name Beer and id 5 give "2 x Beer (5)"; a null name prints as "null".
        return quantity + " x " + productName + " (" + id + ")";
    }
}
