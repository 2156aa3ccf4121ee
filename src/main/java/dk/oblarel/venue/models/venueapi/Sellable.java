/*
 * An item for sale as Gson reads it, listed by getSellables; categoryId links it to a
 * SellableCategory's id.
 */
package dk.oblarel.venue.models.venueapi;

public class Sellable {
    private int id;
    private int categoryId;
    private String name;
    private double price;
    private String image;

    public int getId() {
        return id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public String getImage() {
        return image;
    }
}
