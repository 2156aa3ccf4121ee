/*
 * Binds one Product into a list row whose title shows the quantity and product name and whose
 * second line shows the site name. A tap reports CALL_PRODUCT_REDEEM with the product.
 */
package dk.oblarel.venue.mvp.views.listitems;

import android.content.Context;
import android.view.View;

import dk.oblarel.venue.R;
import dk.oblarel.venue.models.venueapi.Product;
import dk.oblarel.venue.mvp.views.listitems.base.BaseViewHolder;

/**
 * A product of the wallet: its quantity and name, and where it is redeemed. A tap redeems it.
 */
public class CustomerProductViewHolder extends BaseViewHolder<Product> {

    private final OnClickListener mOnClickListener;

    public CustomerProductViewHolder(View view, Product product, OnClickListener onClickListener) {
        super(view);
        mOnClickListener = onClickListener;
        // Binds during construction, after the listener field is set, because setData passes it to
        // bindRow.
        setData(view.getContext(), product);
    }

    @Override
    public void setData(Context context, Product product) {
        // The quantity picks the plural form, and format then fills in the quantity and the name.
        // For example, 1 selects the singular form and 3 the plural form, each with the arguments
        // (quantity, product name).
        String title = String.format(context.getResources().getQuantityString(R.plurals.amount_product_amount_and_name_with_parms, product.getQuantity()), product.getQuantity(), product.getProductName());
        // The tap carries the product itself and its background image view.
        bindRow(title, product.getSiteName(), product.getBackgroundImage(), "CALL_PRODUCT_REDEEM", product, mOnClickListener);
    }
}
