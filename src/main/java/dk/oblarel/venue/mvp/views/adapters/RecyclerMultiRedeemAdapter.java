/*
 * Keeps one chosen redeem quantity per product in an array that runs parallel to the product list
 * and starts at zero. Minus and plus clicks pass the holder's current position to changeQuantity,
 * which updates the array and rebinds that row so its count follows. Callers read the choices back
 * by position through getQuantity. The array is sized once from the list, so positions stay valid
 * only while the list keeps that size.
 */
package dk.oblarel.venue.mvp.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dk.oblarel.venue.R;
import dk.oblarel.venue.models.venueapi.Product;
import dk.oblarel.venue.widget.VenueSingleLineTextView;

import java.util.List;

/**
 * One row per product, with minus and plus buttons that choose how many of it to redeem, from 0
 * up to the quantity held. The chosen quantities are kept here, row by row.
 */
public class RecyclerMultiRedeemAdapter extends RecyclerView.Adapter<RecyclerMultiRedeemAdapter.ViewHolder> {

    private final List<Product> mProducts;
    /**
     * Entry i is the amount chosen for mProducts entry i.
     */
    private final int[] mQuantities;

    public RecyclerMultiRedeemAdapter(List<Product> products) {
        mProducts = products;
        mQuantities = new int[products.size()];
    }

    public int getQuantity(int position) {
        return mQuantities[position];
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_multiredeem_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.mName.setText(mProducts.get(position).getProductName());
        // The count shown comes from the array, not from the product, so a recycled row shows the
        // choice made for its position.
        holder.mAmount.setText(String.valueOf(mQuantities[position]));
        holder.mMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, because it can shift after the row was
                // bound.
                changeQuantity(holder.getBindingAdapterPosition(), -1);
            }
        });
        holder.mPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeQuantity(holder.getBindingAdapterPosition(), 1);
            }
        });
    }

    private void changeQuantity(int position, int change) {
        int quantity = mQuantities[position] + change;
        // For example, with 3 held and 3 chosen, plus gives 4, which fails the upper bound and
        // changes nothing; minus at 0 gives -1 and is ignored the same way.
        if (quantity >= 0 && quantity <= mProducts.get(position).getQuantity()) {
            mQuantities[position] = quantity;
            // Rebinding the row redraws its count from the array.
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        return mProducts.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView mName;
        private final VenueSingleLineTextView mAmount;
        private final View mMinus;
        private final View mPlus;

        ViewHolder(View view) {
            super(view);
            mName = view.findViewById(R.id.productName);
            mAmount = view.findViewById(R.id.textRedeemAmount);
            mMinus = view.findViewById(R.id.buttonMinus);
            mPlus = view.findViewById(R.id.buttonPlus);
        }
    }
}
