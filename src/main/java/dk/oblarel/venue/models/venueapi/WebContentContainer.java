/*
 * Bundles three WebContent pages, impressum, about-app and terms, into one object with no setters;
 * the constructor takes them in that order and any of them may be null.
 */
package dk.oblarel.venue.models.venueapi;

public class WebContentContainer {
    private WebContent impressum;
    private WebContent aboutApp;
    private WebContent terms;

    public WebContentContainer(WebContent impressum, WebContent aboutApp, WebContent terms) {
        this.impressum = impressum;
        this.aboutApp = aboutApp;
        this.terms = terms;
    }

    public WebContent getImpressum() {
        return impressum;
    }

    public WebContent getAboutApp() {
        return aboutApp;
    }

    public WebContent getTerms() {
        return terms;
    }
}
