/*
 * Groups season cards under one organizer and name; the copy constructor gives an object whose
 * card list can be changed on its own.
 */
package dk.oblarel.venue.models.venueapi;

import java.util.ArrayList;
import java.util.List;

/**
 * The customer's season cards of one organizer.
 */
public class CustomerSeasonCards {
    private String organizerName;
    private String name;
    private List<SeasonCard> seasoncards = new ArrayList<>();

    public CustomerSeasonCards() {
    }

    public CustomerSeasonCards(CustomerSeasonCards other) {
        this.organizerName = other.organizerName;
        this.name = other.name;
        // Copies the list but not the cards: filtering the copy leaves the original list alone,
        // while each SeasonCard object stays shared.
        this.seasoncards = new ArrayList<>(other.seasoncards);
    }

    public String getOrganizerName() {
        return organizerName;
    }

    public String getName() {
        return name;
    }

    public List<SeasonCard> getSeasoncards() {
        return seasoncards;
    }

    public void setSeasoncards(List<SeasonCard> seasoncards) {
        this.seasoncards = seasoncards;
    }
}
