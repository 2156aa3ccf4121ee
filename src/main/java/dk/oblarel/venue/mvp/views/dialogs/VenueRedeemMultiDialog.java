/*
 * Fills the parent's title and body just before its view is built, then lets VenueMessageDialog
 * inflate them. On success each product becomes one line, built from a plural string chosen by
 * that product's quantity. Otherwise the body is the fixed failure message.
 */
package dk.oblarel.venue.mvp.views.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.oblarel.venue.R;
import dk.oblarel.venue.models.venueapi.Product;

import java.util.List;

/**
 * The result of a redeem: on success the redeemed quantities and names, one a line; otherwise
 * that the redeem failed.
 */
public class VenueRedeemMultiDialog extends VenueMessageDialog {

    private List<Product> mProducts;
    private boolean mSuccess;

    public static VenueRedeemMultiDialog newInstance(List<Product> products, boolean success) {
        VenueRedeemMultiDialog dialog = new VenueRedeemMultiDialog();
        dialog.mProducts = products;
        dialog.mSuccess = success;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited fields are written here because super.onCreateView reads them at the end
        // of this method.
        mTitle = getString(mSuccess ? R.string.dialog_redeem_success_title : R.string.dialog_redeem_failed_title);
        StringBuilder body = new StringBuilder();
        // A success that comes with a null list falls through to the failure message.
        if (mSuccess && mProducts != null) {
            for (Product product : mProducts) {
                // The separator goes before every line except the first, so the body has no
                // trailing line break.
                if (body.length() > 0) {
                    body.append(System.lineSeparator());
                }
                // The quantity is used twice: once to pick the plural form, and once as the first
                // format argument, with the product name as the second.
                body.append(String.format(getResources().getQuantityString(R.plurals.amount_product_amount_and_name_with_parms, product.getQuantity()), product.getQuantity(), product.getProductName()));
            }
        } else {
            body.append(getString(R.string.dialog_redeem_failed_message));
        }
        mBody = body.toString();
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
