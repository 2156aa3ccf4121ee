package dk.oblarel.venue.models.datamodels;

/**
 * The image and title a screen hands to the next one for its shared-element transition.
 */
public class ActivityTransitionViewModel {
    private final String image;
    private final String title;

    public ActivityTransitionViewModel(String image, String title) {
        this.image = image;
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }
}
