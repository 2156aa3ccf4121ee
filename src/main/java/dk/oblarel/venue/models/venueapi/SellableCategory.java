/*
 * A sale category with id, name and image; Sellable items point to it through categoryId.
 */
package dk.oblarel.venue.models.venueapi;

public class SellableCategory {
    private int id;
    private String name;
    private String image;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
