/*
 * A single instance, created eagerly with the class, holds the session's sellables in a plain,
 * unsynchronized list; clear empties it.
 */
package dk.oblarel.venue.handlers;

import dk.oblarel.venue.models.venueapi.Sellable;

import java.util.ArrayList;
import java.util.List;

/**
 * The shopping basket of this session, in memory.
 */
public class BasketHandler {
    private static final BasketHandler instance = new BasketHandler();
    private final List<Sellable> mItems = new ArrayList<>();

    public static BasketHandler getInstance() {
        return instance;
    }

    public void clear() {
        mItems.clear();
    }
}
