/*
 * An event that wallet tickets refer to, found by id through CustomerProducts.locateEvent; the
 * date stays the API's string.
 */
package dk.oblarel.venue.models.venueapi;

public class Event {
    private int id;
    private String name;
    private String date;
    private String image;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getImage() {
        return image;
    }
}
