/*
 * Serves pages straight from the list given at construction, so page n is list entry n and the
 * page count is the list size.
 */
package dk.oblarel.venue.mvp.views.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages over a fixed list of tab fragments, in list order.
 */
public class FlowPagerAdapter<T extends Fragment> extends FragmentPagerAdapter {

    private final List<T> mFragments;

    public FlowPagerAdapter(FragmentManager fragmentManager, List<T> fragments) {
        // With this behavior only the page on screen reaches the resumed state; the other pages
        // stay started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mFragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The list is held, not copied, and the same fragment instance is returned for a position
        // each time.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
