package dk.oblarel.venue.models.venueapi;

/**
 * The customer's tickets for one event; the event itself is found with CustomerProducts.locateEvent.
 */
public class CustomerEvents {
    private int id;
    private String organizerName;
    private int quantity;

    public int getId() {
        return id;
    }

    public String getOrganizerName() {
        return organizerName;
    }

    public int getQuantity() {
        return quantity;
    }
}
