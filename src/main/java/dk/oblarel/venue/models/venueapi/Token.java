package dk.oblarel.venue.models.venueapi;

/**
 * The JWT the venue API issues on login, with the customer it belongs to.
 */
public class Token {
    private String token;
    private int customerId;

    public String getToken() {
        return token;
    }

    public int getCustomerId() {
        return customerId;
    }
}
