package dk.oblarel.venue.mvp.views.fragments.tabs.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.oblarel.venue.R;
import dk.oblarel.venue.mvp.views.activities.MainActivity;
import dk.oblarel.venue.mvp.views.fragments.tabs.IReloadableTabFragment;
import dk.oblarel.venue.utils.ImageLoadHelper;
import dk.oblarel.venue.widget.VenueTextView;

/**
 * A tab showing a list of rows in R.layout.fragment_list, which the subclass inflates. The list
 * loads when its view is created and again on a swipe or a reload, until onLoadDone.
 */
public abstract class SwipeToRefreshListFragmentBase extends Fragment implements IReloadableTabFragment {

    protected MergeViewAdapter mMergeAdapter;
    protected TextView mNoElementsTextView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    protected abstract void loadData(boolean isRefreshing);

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMergeAdapter = new MergeViewAdapter();
        RecyclerView recyclerView = view.findViewById(R.id.fragment_list_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mMergeAdapter);
        mNoElementsTextView = view.findViewById(R.id.fragment_list_no_elements_textview);
        mSwipeRefreshLayout = view.findViewById(R.id.fragment_list_swiperefreshlayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true);
            }
        });
        mSwipeRefreshLayout.setRefreshing(true);
        loadData(false);
    }

    /**
     * A tab whose view is not created yet loads when it is.
     */
    @Override
    public void reload() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
            loadData(true);
        }
    }

    protected void onLoadDone() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    protected IGlobalClickListener getGlobalClickListener() {
        return ((MainActivity) requireActivity()).getPresenter();
    }

    /**
     * Adds a plain row with a title, a second line and an image, and returns it.
     */
    protected View addRow(String title, String text, String image) {
        View row = LayoutInflater.from(getContext()).inflate(R.layout.listitem_sellable_view_item, null);
        ((VenueTextView) row.findViewById(R.id.nameText)).setText(title);
        ((VenueTextView) row.findViewById(R.id.priceText)).setText(text);
        ImageLoadHelper.load(getContext(), row.findViewById(R.id.backgroundImage), image);
        mMergeAdapter.addView(row);
        return row;
    }

    /**
     * Shows the given label when the list is empty, then ends the load.
     */
    protected void onRowsAdded(int emptyLabel) {
        mNoElementsTextView.setText(emptyLabel);
        mNoElementsTextView.setVisibility(mMergeAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        onLoadDone();
    }
}
