package dk.oblarel.venue.models.venueapi;

import java.util.ArrayList;
import java.util.List;

/**
 * The customer's wallet: season cards, event tickets, products and vouchers, plus every event the
 * tickets refer to.
 */
public class CustomerProducts {
    private List<Event> allEvents = new ArrayList<>();
    private List<CustomerEvents> events = new ArrayList<>();
    private List<CustomerSeasonCards> seasons = new ArrayList<>();
    private List<Product> products = new ArrayList<>();
    private List<Voucher> vouchers = new ArrayList<>();

    public List<Event> getAllEvents() {
        return allEvents;
    }

    public List<CustomerEvents> getEvents() {
        return events;
    }

    public List<CustomerSeasonCards> getSeasons() {
        return seasons;
    }

    public List<Product> getProducts() {
        return products;
    }

    public List<Voucher> getVouchers() {
        return vouchers;
    }

    /**
     * Returns the event with the given id, or null.
     */
    public Event locateEvent(int id) {
        for (Event event : allEvents) {
            if (event.getId() == id) {
                return event;
            }
        }
        return null;
    }
}
