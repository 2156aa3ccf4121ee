package dk.oblarel.venue.models.venueapi;

/**
 * A text page of the club (impressum, about the app, terms), as HTML.
 */
public class WebContent {
    private String label;
    private String title;
    private String content;

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
