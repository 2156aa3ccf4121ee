/*
 * Sellables tab for a category id kept in the fragment's arguments, so the framework keeps it when
 * the fragment is recreated. The presenter is created in onCreateView with that id, every load is
 * forwarded to it, and each result becomes one row per sellable with its name, price and image.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.sellable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import dk.oblarel.venue.R;
import dk.oblarel.venue.models.venueapi.Sellable;
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListFragmentBase;

import java.util.List;
import java.util.Locale;

/**
 * The sellables of one category, or of all when no category is given.
 */
public class SellableFragment extends SwipeToRefreshListFragmentBase {

    private static final String ARGUMENT_CATEGORY_ID = "ARGUMENT_CATEGORY_ID";

    private SellablePresenter mPresenter;

    public static Fragment newInstance(String categoryId) {
        SellableFragment fragment = new SellableFragment();
        Bundle arguments = new Bundle();
        // A null id is stored as it is and reaches the presenter unchanged.
        arguments.putString(ARGUMENT_CATEGORY_ID, categoryId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws when the fragment has no arguments, so it must be created
        // through newInstance.
        mPresenter = new SellablePresenter(requireContext(), this, requireArguments().getString(ARGUMENT_CATEGORY_ID));
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    protected void loadData(boolean isRefreshing) {
        // The presenter is already set, because onCreateView runs before the base class's
        // onViewCreated first calls this.
        mPresenter.loadData(isRefreshing);
    }

    public void onSellableProductsLoaded(List<Sellable> sellables) {
        mMergeAdapter.clear();
        if (sellables != null) {
            for (Sellable sellable : sellables) {
                // The price is formatted with two decimals in the device locale; for example, 12.5
                // shows as "12.50", or as "12,50" in a locale that uses a decimal comma.
                addRow(sellable.getName(), String.format(Locale.getDefault(), "%.2f", sellable.getPrice()), sellable.getImage());
            }
        }
        // Called even when nothing was added, so the refresh spinner always stops.
        onRowsAdded(R.string.label_no_sellable_elements);
    }
}
