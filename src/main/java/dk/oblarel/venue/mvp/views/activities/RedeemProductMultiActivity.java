/*
 * Lets the customer pick quantities of several cached products and redeem them in one request.
 * onCreate lists the cached products in a RecyclerView, and the button collects the non-zero
 * quantities into RedeemProducts. It proceeds to onRedeem only when at least two lines are chosen.
 * onRedeem shows a bottom dialog summarising the selection, and completing its slide control calls
 * serviceRedeemProducts. On success that method subtracts the redeemed amounts from the cache and
 * saves it before redeemSuccess shows the result; on failure redeemFailed shows a dialog that
 * closes the activity.
 */
package dk.oblarel.venue.mvp.views.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.orhanobut.dialogplus.DialogPlus;

import dk.oblarel.venue.R;
import dk.oblarel.venue.handlers.GoogleAnalyticsHandler;
import dk.oblarel.venue.handlers.StorageHandler;
import dk.oblarel.venue.handlers.VenueDialogBuilder;
import dk.oblarel.venue.models.rest.OnGetResponseCallback;
import dk.oblarel.venue.models.venueapi.CustomerProducts;
import dk.oblarel.venue.models.venueapi.Product;
import dk.oblarel.venue.models.venueapi.RedeemProducts;
import dk.oblarel.venue.models.venueapi.SellableRedeemLine;
import dk.oblarel.venue.models.venueapi.config.ClubConfiguration;
import dk.oblarel.venue.mvp.views.activities.base.BaseActivity;
import dk.oblarel.venue.mvp.views.adapters.RecyclerMultiRedeemAdapter;
import dk.oblarel.venue.mvp.views.dialogs.VenueRedeemMultiDialog;
import dk.oblarel.venue.services.configuration.ClubConfigurationService;
import dk.oblarel.venue.widget.VenueImageView;
import dk.oblarel.venue.widget.VenueSingleLineTextView;
import dk.oblarel.venue.widget.VenueSlideView;
import dk.oblarel.venue.widget.VenueTextView;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class RedeemProductMultiActivity extends BaseActivity {

    /**
     * Kept so the anonymous listeners can show toasts, read resources and build intents against
     * this activity.
     */
    private Context mContext;
    private StorageHandler mStorageHandler;

    private RecyclerView mRecyclerView;
    private RecyclerMultiRedeemAdapter mAdapter;
    /**
     * The list read from the cache in onCreate; the adapter is built from this same list, so
     * adapter row positions index into it.
     */
    private List<Product> mProductList;

    private Toolbar mToolbar;
    private VenueTextView mToolbarTitle;

    /**
     * No presenter is used: requests go through the inherited mServiceHandler and events through
     * the inherited mAnalytics.
     */
    @Override
    protected void initializePresenter() {
        // not needed
    }

    @Override
    protected void reinitializePresenter() {
        // not needed
    }

    @Override
    protected void defineParentLayout() {
        // not needed
    }

    @Override
    protected void sendToGoogleAnalytics() {
        // not needed
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_product_multi);
        mContext = this;
        mStorageHandler = StorageHandler.getInstance(this);

        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbarTitle);

        mToolbarTitle.setText(getString(R.string.activity_title_redeem_product));

        setSupportActionBar(mToolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }

        // Reads the same cache entry that serviceRedeemProducts later rewrites after a successful
        // redeem.
        CustomerProducts customerProducts = StorageHandler.getInstance(this).readFile(CustomerProducts.class, "Cache", "CustomerProducts");
        mProductList = customerProducts.getProducts();

        mRecyclerView = findViewById(R.id.redeemRecyclerView);
        mAdapter = new RecyclerMultiRedeemAdapter(mProductList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        findViewById(R.id.buttonOne).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RedeemProducts redeemProducts = new RedeemProducts();
                // Counts alongside the loop, so pos is the adapter row of the current product
                // because both follow the list order.
                int pos = 0;
                for (Product userProduct : mProductList) {
                    SellableRedeemLine line = new SellableRedeemLine();
                    line.setId(userProduct.getId());
                    try {
                        // The adapter holds the chosen quantity of every row, on screen or not.
                        line.setQuantity(mAdapter.getQuantity(pos));
                    } catch (NullPointerException npe) {
                        // A failing row shows a toast and the loop moves on to the next product.
                        Timber.e(npe.getMessage());
                        Toast.makeText(mContext, mContext.getString(R.string.toast_not_working_device), Toast.LENGTH_LONG).show();
                    }
                    // Rows left at zero are dropped, so quantities 2, 0 and 1 give two lines.
                    if (line.getQuantity() != 0) {
                        redeemProducts.addSellableRedeemLine(line);
                    }
                    pos++;
                }
                // Zero or one chosen line each get their own toast and never reach onRedeem, so
                // this screen only redeems two or more products together.
                if (redeemProducts.getProducts().size() == 0) {
                    Toast.makeText(mContext, getString(R.string.toast_no_products_selected), Toast.LENGTH_SHORT).show();
                } else if (redeemProducts.getProducts().size() == 1) {
                    Toast.makeText(mContext, getString(R.string.toast_single_product_selected), Toast.LENGTH_SHORT).show();
                } else {
                    onRedeem(redeemProducts, mProductList);
                }
            }
        });
    }

    /*
     * Opens the redeem dialog for the selected products
     */
    public void onRedeem(final RedeemProducts redeemProducts, List<Product> productList) {
        // Builds display-only copies holding id, name, site name and the chosen quantity. A product matched
        // by several lines yields one copy per line.
        List<Product> redeemedProducts = new ArrayList<>();

        for (Product product : productList) {
            for (SellableRedeemLine redeemLine : redeemProducts.getProducts()) {
                if (product.getId() == redeemLine.getId()) {
                    Product prod = new Product();
                    prod.setId(product.getId());
                    prod.setProductName(product.getProductName());
                    prod.setQuantity(redeemLine.getQuantity());
                    prod.setSiteName(product.getSiteName());
                    redeemedProducts.add(prod);
                }
            }
        }

        Timber.i(redeemedProducts.toString());

        // A single copy uses the single-product dialog layout; any other count uses the list
        // layout with one summary row per copy.
        if (redeemedProducts.size() == 1) {
            View view = View.inflate(this, R.layout.dialog_redeem_product, null);
            final DialogPlus dialog = VenueDialogBuilder.create(this, view, new VenueDialogBuilder.ViewAction(0, new VenueDialogBuilder.OnClickListener() {
                @Override
                public void onClick(DialogPlus dialog, View container) {
                    dialog.dismiss();
                }
            }), Gravity.BOTTOM);
            dialog.show();

            VenueTextView productName = view.findViewById(R.id.headerText);
            if (productName != null) {
                productName.setText(redeemedProducts.get(0).getProductName());
                //Primary color
                productName.setTextColor(ClubConfigurationService.Companion.getSelectedClub(this).getPrimaryColorAsColor());
            }

            VenueTextView redeemText = view.findViewById(R.id.dialog_redeem_product_multi_header_textview);
            if (redeemText != null) {
                //Primary color
                redeemText.setTextColor(ClubConfigurationService.Companion.getSelectedClub(this).getPrimaryColorAsColor());
            }

            VenueSingleLineTextView amount = view.findViewById(R.id.productAmount);
            if (amount != null) {
                // getQuantityString picks the plural form for the quantity, and String.format then
                // fills in the quantity and the product name.
                amount.setText(String.format(mContext.getResources().getQuantityString(R.plurals.amount_product_amount_and_name_with_parms, redeemedProducts.get(0).getQuantity()), redeemedProducts.get(0).getQuantity(), redeemedProducts.get(0).getProductName()));
                //Primary color
                amount.setTextColor(ClubConfigurationService.Companion.getSelectedClub(this).getPrimaryColorAsColor());
            }

            try {
                final TextView organizer = view.findViewById(R.id.redeem_organizer_label);
                ClubConfiguration club = ClubConfigurationService.getSelectedClub(mContext);
                String organizerName = redeemedProducts.get(0).getSiteName();
                // The label is shown only when a club is selected, it has wallet groups enabled
                // and the site name is non-empty; exceptions are logged so the dialog still opens.
                if (club != null && club.getEnabledWalletGroups() && organizerName != null && !organizerName.isEmpty()) {
                    organizer.setText(organizerName);
                    organizer.setVisibility(View.VISIBLE);
                } else {
                    organizer.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Timber.e("Unable to set redeem organizer");
                Timber.e(e);
                FirebaseCrashlytics.getInstance().log("Unable to set redeem organizer");
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            VenueSlideView redeemSwipe = view.findViewById(R.id.redeemSwipeView);
            // Completing the slide sends the whole RedeemProducts request, not the display copies
            // built above.
            redeemSwipe.setOnFinishListener(new VenueSlideView.OnFinishListener() {
                @Override
                public void onFinish() {
                    serviceRedeemProducts(redeemProducts);
                }
            });

            VenueImageView exitImageView = view.findViewById(R.id.exitImageView);
            exitImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else {
            View view = View.inflate(this, R.layout.dialog_redeem_product_multi, null);

            final DialogPlus dialog = VenueDialogBuilder.create(this, view, new VenueDialogBuilder.ViewAction(0, new VenueDialogBuilder.OnClickListener() {
                @Override
                public void onClick(DialogPlus dialog, View container) {
                    dialog.dismiss();
                }
            }), Gravity.BOTTOM);
            dialog.show();

            List<String> stringList = new ArrayList<>();
            // Holds distinct site names in first-seen order.
            List<String> siteNameList = new ArrayList<>();

            for (Product product : redeemedProducts) {
                stringList.add(String.format(mContext.getResources().getQuantityString(R.plurals.amount_product_amount_and_name_with_parms, product.getQuantity()), product.getQuantity(), product.getProductName()));

                try {
                    String organizerName = product.getSiteName();
                    // Products from sites A, B and A give the label lines A then B; null site
                    // names are skipped.
                    if (organizerName != null && !siteNameList.contains(organizerName)) {
                        siteNameList.add(organizerName);
                    }
                } catch (Exception e) {
                    Timber.e(e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }


            //Handles the enabling of showing organizer text
            try {
                final TextView organizer = view.findViewById(R.id.redeem_organizer_label);
                StringBuilder sb = new StringBuilder();
                for (String organizerName : siteNameList) {
                    // Joins names with the platform line separator, with none before the first
                    // name.
                    if (sb.length() == 0) {
                        sb.append(organizerName);
                    } else {
                        sb.append(System.lineSeparator());
                        sb.append(organizerName);
                    }
                }
                organizer.setText(sb.toString());
                // The label is hidden when no product carried a site name.
                if (siteNameList.size() > 0) {
                    organizer.setVisibility(View.VISIBLE);
                } else {
                    organizer.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Timber.e("Unable to set site name on redeem screen");
                Timber.e(e);
                FirebaseCrashlytics.getInstance().log("Unable to set site name on redeem screen");
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            ListView list = view.findViewById(R.id.itemList);
            // Each summary string fills the productItem text view of one row.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.listitem_multiredeem_slider_item, R.id.productItem, stringList);
            list.setAdapter(adapter);

            VenueSlideView redeemSwipe = view.findViewById(R.id.redeemSwipeView);
            redeemSwipe.setOnFinishListener(new VenueSlideView.OnFinishListener() {
                @Override
                public void onFinish() {
                    serviceRedeemProducts(redeemProducts);
                }
            });

            VenueImageView exitImageView = view.findViewById(R.id.exitImageView);
            exitImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Sends the lines through the inherited service handler. On success it re-reads the cache
     * rather than using mProductList, applies the redeemed amounts, saves the cache and passes a
     * summary list to redeemSuccess. On error it passes the throwable to redeemFailed.
     */
    private void serviceRedeemProducts(final RedeemProducts redeemProducts) {
        mServiceHandler.redeemSellables(redeemProducts, new OnGetResponseCallback<Boolean>() {
            @Override
            public void onSuccess(final Boolean object) {
                CustomerProducts customerProducts = mStorageHandler.readFile(CustomerProducts.class, "Cache", "CustomerProducts");

                List<Product> productsToRemove = new ArrayList<>();
                List<Product> redeemedProducts = new ArrayList<>();

                for (Product storedProd : customerProducts.getProducts()) {
                    for (SellableRedeemLine idAmount : redeemProducts.getProducts()) {
                        if (idAmount.getId() == storedProd.getId()) {
                            // One analytics event is logged for each product and line that share
                            // an id.
                            mAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, storedProd.getId(), GoogleAnalyticsHandler.ContentType.PRODUCT_REDEEMED);
                            // A stored 5 with 2 redeemed leaves 3, while a stored 2 with 2
                            // redeemed marks the product for removal.
                            if (storedProd.getQuantity() > idAmount.getQuantity()) {
                                storedProd.setQuantity(storedProd.getQuantity() - idAmount.getQuantity());
                            } else if (storedProd.getQuantity() == idAmount.getQuantity()) {
                                productsToRemove.add(storedProd);
                            }

                            // Summary copies carry only the name and the redeemed quantity, for
                            // the result dialog.
                            Product product = new Product();
                            product.setProductName(storedProd.getProductName());
                            product.setQuantity(idAmount.getQuantity());
                            redeemedProducts.add(product);
                        }
                    }
                }

                // Removal waits until the loops end, since removing from a list during its
                // for-each iteration throws ConcurrentModificationException.
                if (productsToRemove.size() > 0) {
                    customerProducts.getProducts().removeAll(productsToRemove);
                }

                // Saving runs on every success, so decremented quantities persist even when
                // nothing was removed.
                mStorageHandler.saveFile(CustomerProducts.class, customerProducts, "Cache", "CustomerProducts");
                redeemSuccess(object, redeemedProducts);
            }

            @Override
            public void onError(Throwable e) {
                redeemFailed(e);
            }
        });
    }

    private void redeemSuccess(final Boolean redeemed, List<Product> products) {
        // true selects the success form of the dialog; it cannot be cancelled, so its left button
        // is the way out.
        VenueRedeemMultiDialog venueRedeemDialog = VenueRedeemMultiDialog.newInstance(products, true);
        venueRedeemDialog.setCancelable(false);

        venueRedeemDialog.setOnLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving finishes this screen and opens MainActivity with a FRAGMENT_WALLET extra
                // of "refresh", so the wallet can reload from the updated cache.
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.putExtra("FRAGMENT_WALLET", "refresh");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //Clear all activities above Main in stack
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                finish();
                startActivity(intent);
            }
        });

        venueRedeemDialog.show(getFragmentManager(), "");
    }

    private void redeemFailed(final Throwable e) {
        // The failure form gets no products and false; its left button dismisses it and finishes
        // the activity, leaving the cache as it was.
        final VenueRedeemMultiDialog venueRedeemDialog = VenueRedeemMultiDialog.newInstance(null, false);
        venueRedeemDialog.setCancelable(false);

        venueRedeemDialog.setOnLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                venueRedeemDialog.dismiss();
                finish();
            }
        });

        venueRedeemDialog.show(getFragmentManager(), "");
    }
}
