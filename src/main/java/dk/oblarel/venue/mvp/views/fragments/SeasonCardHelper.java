package dk.oblarel.venue.mvp.views.fragments;

import dk.oblarel.venue.models.venueapi.CustomerSeasonCards;
import dk.oblarel.venue.models.venueapi.SeasonCard;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a group's season cards into those the customer may lend (her own) and the others.
 */
public class SeasonCardHelper {

    public static List<SeasonCard> getSeasonCards(CustomerSeasonCards customerSeasonCards, boolean lendable) {
        List<SeasonCard> seasonCards = new ArrayList<>();
        for (SeasonCard seasonCard : customerSeasonCards.getSeasoncards()) {
            if (seasonCard.isLendable() == lendable) {
                seasonCards.add(seasonCard);
            }
        }
        return seasonCards;
    }
}
