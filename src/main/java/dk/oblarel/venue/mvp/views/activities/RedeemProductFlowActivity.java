/*
 * Shows the redeem screen for one product from the customer's cached product list, opened through
 * a shared-element transition started by navigate. onCreate finds the product in the cached
 * CustomerProducts by the long PRODUCT_ID extra and fills the image, header, toolbar title and
 * optional organizer label. It then hands the parent layout to the presenter for the button bar.
 * onPostCreate passes the id to the presenter and reveals the toolbar a second later.
 * onProductLoaded, the contract's view callback, shows the amount spinner only for products held
 * more than once.
 */
package dk.oblarel.venue.mvp.views.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.oblarel.venue.R;
import dk.oblarel.venue.handlers.GoogleAnalyticsHandler;
import dk.oblarel.venue.handlers.StorageHandler;
import dk.oblarel.venue.models.datamodels.ActivityTransitionViewModel;
import dk.oblarel.venue.models.venueapi.CustomerProducts;
import dk.oblarel.venue.models.venueapi.Product;
import dk.oblarel.venue.models.venueapi.config.ClubConfiguration;
import dk.oblarel.venue.mvp.contracts.RedeemProductFlowContract;
import dk.oblarel.venue.mvp.presenters.RedeemProductFlowPresenter;
import dk.oblarel.venue.mvp.views.activities.base.BaseActivity;
import dk.oblarel.venue.services.configuration.ClubConfigurationService;
import dk.oblarel.venue.utils.ImageLoadHelper;
import dk.oblarel.venue.widget.VenueImageView;
import dk.oblarel.venue.widget.VenueSingleLineTextView;
import dk.oblarel.venue.widget.VenueSpinner;
import dk.oblarel.venue.widget.VenueTextView;

import timber.log.Timber;

public class RedeemProductFlowActivity extends BaseActivity<RedeemProductFlowContract.PresenterOps> implements RedeemProductFlowContract.RequiredViewOps {

    /**
     * Product id from the PRODUCT_ID extra, or 0 if absent; used for the cache lookup in onCreate
     * and handed to the presenter in onPostCreate.
     */
    private long mItemId;
    private AppBarLayout mAppBarLayout;
    private VenueSingleLineTextView mHeaderText;
    private View mAmountLayout;
    private Toolbar mToolbar;
    private VenueTextView mToolbarTitle;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private ScrollView mNestedScrollView;
    private VenueImageView mImageView;
    private VenueSpinner mVenueSpinner;
    private VenueTextView mSpinnerText;
    private View mVenueButtonBar;

    /**
     * Starts this screen with a scene transition that animates imageview under the shared name
     * ACTIVITY_TRANSITION_IMAGE; the transition image and title travel as extras beside the id.
     */
    public static void navigate(AppCompatActivity activity, int itemId, View imageview, ActivityTransitionViewModel activityTransitionViewModel) {
        Intent intent = new Intent(activity, RedeemProductFlowActivity.class);
        // Stored as long, since onCreate reads it with getLongExtra
        intent.putExtra("PRODUCT_ID", (long) itemId);
        intent.putExtra("ACTIVITY_TRANSITION_IMAGE", activityTransitionViewModel.getImage());
        intent.putExtra("ACTIVITY_TRANSITION_TITLE", activityTransitionViewModel.getTitle());
        ActivityCompat.startActivity(activity, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, imageview, "ACTIVITY_TRANSITION_IMAGE").toBundle());
    }

    @Override
    protected void initializePresenter() {
        mPresenter = new RedeemProductFlowPresenter(this, this);
    }

    @Override
    protected void reinitializePresenter() {
        //Not needed
    }

    @Override
    protected void defineParentLayout() {
        mLayoutView = findViewById(R.id.main_content);
    }

    @Override
    protected void sendToGoogleAnalytics() {
        mAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, GoogleAnalyticsHandler.ContentType.REDEEM_PRODUCT_FLOW);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivityTransitions();
        setContentView(R.layout.activity_redeem_product);
        CustomerProducts customerProducts = StorageHandler.getInstance(this).readFile(CustomerProducts.class, "Cache", "CustomerProducts");

        mItemId = getIntent().getLongExtra("PRODUCT_ID", 0);
        // The empty default keeps binding working when the cache is missing or holds no product
        // with this id, for example id 0 when the extra was absent.
        Product userProduct = new Product();

        if (customerProducts != null) {
            for (Product usrProd : customerProducts.getProducts()) {
                if (usrProd.getId() == mItemId) {
                    userProduct = usrProd;
                    break;
                }

            }
        }
        mAppBarLayout = findViewById(R.id.appBarLayout);
        mImageView = findViewById(R.id.backgroundImage);

        ImageLoadHelper.load(this, mImageView, userProduct.getBackgroundImage());

        mHeaderText = findViewById(R.id.headerText);
        mHeaderText.setText(userProduct.getProductName());

        mAmountLayout = findViewById(R.id.amountLayout);

        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbarTitle);
        mToolbarTitle.setText(userProduct.getProductName());

        mCollapsingToolbarLayout = findViewById(R.id.collapsingToolbar);
        mNestedScrollView = findViewById(R.id.scroll);

        setSupportActionBar(mToolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }

        mVenueSpinner = findViewById(R.id.productAmount);
        mSpinnerText = findViewById(R.id.productAmountText);
        mVenueButtonBar = findViewById(R.id.buttonbar_one_button_full_container);

        // Handles the enabling of showing organizer text
        try {
            final TextView organizer = findViewById(R.id.redeem_organizer_label);
            ClubConfiguration club = ClubConfigurationService.getSelectedClub(this);
            String organizerName = userProduct.getSiteName();
            // The label is shown only when a club is selected, that club has wallet groups enabled
            // and the product has a non-empty site name; any other case hides it.
            if (club != null && club.getEnabledWalletGroups() && organizerName != null && !organizerName.isEmpty()) {
                organizer.setText(organizerName);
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

        // Hands the parent layout view to the presenter so it can set up the button bar.
        mPresenter.onVenueButtonBarInit(getLayoutView());

        // Starts the postponed enter transition now that the image and texts are bound.
        supportStartPostponedEnterTransition();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ((RedeemProductFlowPresenter) mPresenter).setProduct(mItemId);

        // new Handler() binds to the current thread's looper, here the main thread, so the
        // toolbar's scale-in reveal runs on the UI thread 1000 ms later.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mToolbar.setAnimation(AnimationUtils.loadAnimation(RedeemProductFlowActivity.this, R.anim.anim_scale_in));
                mToolbar.setVisibility(View.VISIBLE);
            }
        }, 1000);
    }

    /**
     * Acts only once the app bar has been laid out, when its layout params are available to
     * change. It then installs a fresh behavior whose drag callback refuses touch drags of the app
     * bar; before layout nothing changes.
     */
    private void enableAppBarScroll(boolean status) {
        if (ViewCompat.isLaidOut(mAppBarLayout)) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(AppBarLayout appBarLayout) {
                    return false;
                }
            });
            params.setBehavior(behavior);
        }
    }

    private void enableOrDisableScroll(boolean status) {
        enableAppBarScroll(status);
        mNestedScrollView.setNestedScrollingEnabled(status);
    }

    @Override
    public void onProductLoaded(Product product) {
        // A quantity of 3 shows the spinner, initialised by the presenter for 3 units, together
        // with its label; a quantity of 1 or 0 hides both.
        if (product.getQuantity() > 1) {
            mPresenter.onVenueSpinnerInit(mVenueSpinner, product.getQuantity());
            mVenueSpinner.setVisibility(View.VISIBLE);
            mSpinnerText.setVisibility(View.VISIBLE);
        } else {
            mVenueSpinner.setVisibility(View.GONE);
            mSpinnerText.setVisibility(View.GONE);
        }
    }
}
