package dk.oblarel.venue.mvp.views.fragments.tabs;

/**
 * A tab that can load its content again on request.
 */
public interface IReloadableTabFragment {
    void reload();
}
