/*
 * Home tab that fills the shared list with one row per home element once its presenter delivers
 * them. The presenter is created in onCreateView, before the base class's onViewCreated starts the
 * first loadData, which this class forwards to it. Each delivery replaces the rows and ends the
 * load.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import dk.oblarel.venue.R;
import dk.oblarel.venue.models.venueapi.HomeElements;
import dk.oblarel.venue.models.venueapi.config.TabConfiguration;
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListFragmentBase;

import java.util.List;

/**
 * Home tab: the club's home elements.
 */
public class MainFragment extends SwipeToRefreshListFragmentBase {

    private MainPresenter mPresenter;

    public static Fragment newInstance(TabConfiguration tabConfiguration) {
        return new MainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created here and not in onViewCreated, because the base class calls loadData from
        // onViewCreated and that call needs the presenter.
        mPresenter = new MainPresenter(requireContext(), this);
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    protected void loadData(boolean isRefreshing) {
        mPresenter.loadData(isRefreshing);
    }

    public void onHomeElementsLoaded(List<HomeElements> elements) {
        // Clearing first makes a reload replace the rows rather than append to them; a null list
        // leaves the tab empty, so the empty label shows.
        mMergeAdapter.clear();
        if (elements != null) {
            for (HomeElements element : elements) {
                addRow(element.getTitle(), element.getText(), element.getImage());
            }
        }
        // Called even when nothing was added, so the refresh spinner always stops.
        onRowsAdded(R.string.label_no_elements);
    }
}
