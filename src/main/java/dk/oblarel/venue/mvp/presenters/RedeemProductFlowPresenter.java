/*
 * Handles the redeem of one product. setProduct finds the product in the cached CustomerProducts
 * and shows it, onVenueSpinnerInit offers 1 to the given quantity, and finishing the slide sends a
 * redeem for the selected amount. On success the cached wallet is reduced to match and a result
 * dialog opens; on failure the same dialog reports the failure. The redeem uses whatever product
 * setProduct last found, which is an empty Product before that.
 */
package dk.oblarel.venue.mvp.presenters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import dk.oblarel.venue.R;
import dk.oblarel.venue.models.rest.OnGetResponseCallback;
import dk.oblarel.venue.models.venueapi.CustomerProducts;
import dk.oblarel.venue.models.venueapi.Product;
import dk.oblarel.venue.models.venueapi.RedeemProducts;
import dk.oblarel.venue.models.venueapi.SellableRedeemLine;
import dk.oblarel.venue.mvp.contracts.RedeemProductFlowContract;
import dk.oblarel.venue.mvp.presenters.base.BasePresenter;
import dk.oblarel.venue.mvp.views.activities.MainActivity;
import dk.oblarel.venue.mvp.views.dialogs.VenueRedeemMultiDialog;
import dk.oblarel.venue.widget.VenueSlideView;
import dk.oblarel.venue.widget.VenueSpinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Redeems the chosen quantity of one cached product when the button bar's slide is completed.
 */
public class RedeemProductFlowPresenter extends BasePresenter<Context, RedeemProductFlowContract.RequiredViewOps>
        implements RedeemProductFlowContract.PresenterOps {

    /**
     * Starting with an empty product means an unknown id or a missing cache still gives the view
     * something to show.
     */
    private Product mProduct = new Product();
    private VenueSpinner mVenueSpinner;

    public RedeemProductFlowPresenter(Context context, RedeemProductFlowContract.RequiredViewOps view) {
        super(context, view);
    }

    /**
     * Looks the product up in the cached wallet; an unknown id gives an empty product.
     */
    public void setProduct(long productId) {
        // Reads the same "Cache"/"CustomerProducts" file that redeem updates after a successful
        // redeem.
        CustomerProducts customerProducts = mStorageHandler.readFile(CustomerProducts.class, "Cache", "CustomerProducts");
        if (customerProducts != null) {
            for (Product product : customerProducts.getProducts()) {
                // The search stops at the first product whose id matches.
                if (product.getId() == productId) {
                    mProduct = product;
                    break;
                }
            }
        }
        mViewOps.get().onProductLoaded(mProduct);
    }

    @Override
    public void onVenueSpinnerInit(VenueSpinner spinner, int quantity) {
        mVenueSpinner = spinner;
        List<Integer> quantities = new ArrayList<>();
        // For a quantity of 3 the spinner lists 1, 2 and 3; zero or a negative quantity gives no
        // choices.
        for (int i = 1; i <= quantity; i++) {
            quantities.add(i);
        }
        spinner.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, quantities));
    }

    @Override
    public void onVenueButtonBarInit(View layoutView) {
        VenueSlideView slideView = layoutView.findViewById(R.id.redeemSwipeView);
        slideView.setOnFinishListener(new VenueSlideView.OnFinishListener() {
            @Override
            public void onFinish() {
                // With no spinner set up, one item is redeemed; otherwise the spinner's selected
                // Integer is used.
                redeem(mVenueSpinner == null ? 1 : (Integer) mVenueSpinner.getSelectedItem());
            }
        });
    }

    /**
     * Sends a single line holding the product id and the quantity; the cache is changed only after
     * the server has accepted the redeem.
     */
    private void redeem(final int quantity) {
        SellableRedeemLine line = new SellableRedeemLine();
        line.setId(mProduct.getId());
        line.setQuantity(quantity);
        RedeemProducts redeemProducts = new RedeemProducts();
        redeemProducts.addSellableRedeemLine(line);

        mServiceHandler.redeemSellables(redeemProducts, new OnGetResponseCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean object) {
                CustomerProducts customerProducts = mStorageHandler.readFile(CustomerProducts.class, "Cache", "CustomerProducts");
                if (customerProducts != null) {
                    for (Product product : customerProducts.getProducts()) {
                        if (product.getId() == mProduct.getId()) {
                            // For example, holding 5 and redeeming 2 leaves 3, while redeeming all
                            // 5 leaves 0 and the product is dropped from the cached wallet.
                            product.setQuantity(product.getQuantity() - quantity);
                            if (product.getQuantity() <= 0) {
                                customerProducts.getProducts().remove(product);
                            }
                            // Breaking right after a removal also keeps the loop from going on
                            // over the changed list.
                            break;
                        }
                    }
                    mStorageHandler.saveFile(CustomerProducts.class, customerProducts, "Cache", "CustomerProducts");
                }
                // The dialog gets a new Product that carries only the name and the redeemed
                // amount, not the remaining stock.
                Product redeemed = new Product();
                redeemed.setProductName(mProduct.getProductName());
                redeemed.setQuantity(quantity);
                showResult(Collections.singletonList(redeemed), true);
            }

            @Override
            public void onError(Throwable e) {
                // No product list is passed on failure; the dialog only learns that the redeem
                // failed.
                showResult(null, false);
            }
        });
    }

    /**
     * After a redeem its left button goes back to the main screen with a refreshed wallet; after a
     * failure it only closes.
     */
    private void showResult(List<Product> products, final boolean success) {
        final VenueRedeemMultiDialog dialog = VenueRedeemMultiDialog.newInstance(products, success);
        dialog.setCancelable(false);
        dialog.setOnLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (success) {
                    Intent intent = new Intent(mContext, MainActivity.class);
                    intent.putExtra("FRAGMENT_WALLET", "refresh");
                    // CLEAR_TOP removes any screens above an existing main screen; MainActivity
                    // reads FRAGMENT_WALLET=refresh in onCreate or onNewIntent and shows the
                    // wallet tab.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.finish();
                    mContext.startActivity(intent);
                }
            }
        });
        dialog.show(mContext.getFragmentManager(), "");
    }
}
