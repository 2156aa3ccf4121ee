package dk.oblarel.venue.mvp.views.fragments.tabs.common;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over whole, already bound row views, shown in the order they are added.
 */
public class MergeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<View> mViews = new ArrayList<>();
    private final List<Integer> mViewTypes = new ArrayList<>();
    // Each added view gets its own view type, so a holder is never rebound to another view.
    private int mNextViewType = 0;

    public void clear() {
        mViews.clear();
        mViewTypes.clear();
        notifyDataSetChanged();
    }

    public void addView(View view) {
        mViews.add(view);
        mViewTypes.add(mNextViewType++);
        notifyItemInserted(mViews.size() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        return mViewTypes.get(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mViews.get(mViewTypes.indexOf(viewType));
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return mViews.size();
    }
}
