/*
 * A voucher with its list of code ids; the setter lets the app replace that list after Gson has
 * filled it, and codeIds stays null when the response leaves it out.
 */
package dk.oblarel.venue.models.venueapi;

import java.util.List;

public class Voucher {
    private int id;
    private String name;
    private String description;
    private List<String> codeIds;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getCodeIds() {
        return codeIds;
    }

    public void setCodeIds(List<String> codeIds) {
        this.codeIds = codeIds;
    }
}
