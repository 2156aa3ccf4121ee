package dk.oblarel.venue.mvp.presenters.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import dk.oblarel.venue.handlers.LoginHandler;
import dk.oblarel.venue.handlers.ServiceHandler;
import dk.oblarel.venue.handlers.StorageHandler;
import dk.oblarel.venue.models.appmodels.Onclick;
import dk.oblarel.venue.models.datamodels.ActivityTransitionViewModel;
import dk.oblarel.venue.models.venueapi.CustomerSeasonCards;
import dk.oblarel.venue.models.venueapi.Product;
import dk.oblarel.venue.mvp.clubselector.ClubSelectorActivity;
import dk.oblarel.venue.mvp.views.activities.RedeemProductFlowActivity;
import dk.oblarel.venue.mvp.views.activities.SeasonCardDetailsActivity;

import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * Base of the screen presenters. The context is the presenter's Activity; the view is held only
 * weakly.
 *
 * @param <C> the type of context the screen hands in
 * @param <V> the view operations of the screen
 */
public abstract class BasePresenter<C extends Context, V> {

    protected Activity mContext;
    protected WeakReference<V> mViewOps;
    protected ServiceHandler mServiceHandler;
    protected StorageHandler mStorageHandler;

    public BasePresenter(C context, V view) {
        mContext = (Activity) context;
        mViewOps = new WeakReference<>(view);
        mServiceHandler = ServiceHandler.getInstance(context);
        mStorageHandler = StorageHandler.getInstance(context);
    }

    protected void startActivity(Class<?> activityClass) {
        mContext.startActivity(new Intent(mContext, activityClass));
    }

    /**
     * Clears the session and starts over at the club selector.
     */
    protected void logout() {
        LoginHandler.getInstance(mContext).logout();
        Intent intent = new Intent(mContext, ClubSelectorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
        mContext.finish();
    }

    public void onConnectionError() {
        Timber.w("Connection error");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Opens the screen for a clicked row: a product is redeemed, a season card row opens the
     * card details, whose lend and reclaim results come back as request 8000.
     */
    public void onClickItem(Onclick onclick) {
        Object item = onclick.getItem();
        if (item instanceof Product) {
            Product product = (Product) item;
            RedeemProductFlowActivity.navigate((AppCompatActivity) mContext, product.getId(), onclick.getView(),
                    new ActivityTransitionViewModel(product.getBackgroundImage(), product.getProductName()));
        } else if (item instanceof CustomerSeasonCards) {
            boolean lend = "CALL_SEASONCARD_DETAILS_LEND".equals(onclick.getAction());
            mContext.startActivityForResult(SeasonCardDetailsActivity.newIntent(mContext, (CustomerSeasonCards) item, lend), 8000);
        } else {
            Timber.d("No screen for %s", onclick.getAction());
        }
    }
}
