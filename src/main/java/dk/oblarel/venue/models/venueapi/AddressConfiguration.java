package dk.oblarel.venue.models.venueapi;

/**
 * A place of the club (stadium, shop) with the radius of its geofence.
 */
public class AddressConfiguration {
    private String name;
    private double latitude;
    private double longitude;
    private float radius;

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }
}
