package dk.oblarel.venue.models.venueapi;

/**
 * A season card. Lendable cards are the customer's own; lentTo holds the e-mail it is lent to.
 */
public class SeasonCard {
    private int id;
    private String name;
    private String seat;
    private boolean lendable;
    private String lentTo;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSeat() {
        return seat;
    }

    public boolean isLendable() {
        return lendable;
    }

    public String getLentTo() {
        return lentTo;
    }
}
