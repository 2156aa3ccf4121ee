/*
 * One tab of a club configuration as Gson reads it; a type string that matches no TabType name
 * gives null.
 */
package dk.oblarel.venue.models.venueapi.config;

public class TabConfiguration {
    private TabType type;
    private String title;
    private String url;

    public TabType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
