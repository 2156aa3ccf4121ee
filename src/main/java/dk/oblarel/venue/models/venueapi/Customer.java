/*
 * A customer as Gson reads it from getCustomer's response, with no setters, so the app only reads
 * its values.
 */
package dk.oblarel.venue.models.venueapi;

public class Customer {
    private int id;
    private String firstname;
    private String lastname;
    private String email;

    public int getId() {
        return id;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getEmail() {
        return email;
    }
}
