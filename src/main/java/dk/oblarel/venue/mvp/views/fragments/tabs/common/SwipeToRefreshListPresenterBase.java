package dk.oblarel.venue.mvp.views.fragments.tabs.common;

/**
 * Presenter of a list tab: loads the tab's data and hands it to its fragment.
 */
public interface SwipeToRefreshListPresenterBase {
    void loadData(boolean isRefreshing);
}
