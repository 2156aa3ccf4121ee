/*
 * Gson fills title, text and image from the home elements response; with no setters, the app only
 * reads them.
 */
package dk.oblarel.venue.models.venueapi;

/**
 * One element of the home tab.
 */
public class HomeElements {
    private String title;
    private String text;
    private String image;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }
}
