/*
 * Holds the ids of events already marked as seen; the no-argument constructor starts with an empty
 * mutable list that callers add to directly.
 */
package dk.oblarel.venue.models.datamodels;

import java.util.ArrayList;
import java.util.List;

public class SeenEvents  {
   private List<Integer> seenIds;


    public SeenEvents() {
        this.seenIds = new ArrayList<>();
    }

    public SeenEvents(List<Integer> seenIds) {
        this.seenIds = seenIds;
    }

    public List<Integer> getSeenIds() {return seenIds;}

    public void setSeenIds(List<Integer> seenIds) {
        this.seenIds = seenIds;
    }

}
