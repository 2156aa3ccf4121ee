/*
 * Declares the contract that links the main screen's parts: the activity implements
 * RequiredViewOps, the presenter implements PresenterOps, and fragments see only FragmentOps.
 * Because PresenterOps extends FragmentOps, one presenter object can be handed to both the
 * activity and its fragments, with the fragments seeing the narrower set.
 */
package dk.oblarel.venue.mvp.contracts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import dk.oblarel.venue.mvp.views.fragments.NavigationDrawerFragment;
import dk.oblarel.venue.mvp.views.interfaces.IPresenter;
import dk.oblarel.venue.mvp.views.interfaces.IRequiredViewOps;
import dk.oblarel.venue.widget.VenueViewPager;

/**
 * Groups the view and presenter interfaces of the main screen.
 */
public interface MainActivityContract {

    /**
     * Required view methods available in Activity
     */
    interface RequiredViewOps extends IRequiredViewOps {

        void onConnectionError();

        void showViewsWhenListScroll();

        void hideViewsWhenListScroll();

        void newMessagesReceived();

        void onActivityReturn();
    }

    /**
     * Presenter operations required by the Model layer.
     */
    interface RequiredPresenterModelOps {

        /**
         * The model reports connection failures through this method, which is separate from the
         * view's own onConnectionError in RequiredViewOps.
         */
        void onConnectionError();
    }

    /**
     * Operations offered from Presenter layer to the fragments
     */
    interface FragmentOps extends IPresenter {

        void showViewsWhenListScroll();

        void hideViewsWhenListScroll();

        void onNavigationDrawerItemClick(NavigationDrawerFragment fragment, View view);
    }

    /**
     * Operations offered from View layer.
     */
    interface PresenterOps extends FragmentOps, IPresenter {

        void onPostCreate(Activity activity, Intent intent);

        void onConfigurationChanged(RequiredViewOps view);

        void setupNavigationController(NavigationDrawerFragment fragment, DrawerLayout drawerLayout);

        /**
         * MainActivity keeps the pager this method returns, not the one it passed in, and ties its
         * tab strip to that returned pager.
         */
        VenueViewPager onPopulateViewPager(FragmentManager fragmentManager, VenueViewPager viewPager, Context context);

        void loadPushMessages();

        void onActivityResult(int requestCode, int resultCode, Intent data);

        /**
         * MainActivity passes the wallet tab's index here; when the club has no wallet tab, that
         * index equals the tab count.
         */
        void reloadTab(int tabIndex);
    }
}
