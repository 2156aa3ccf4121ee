/*
 * Groups the interfaces through which the login screen's view, presenter and model talk to each
 * other. The view drives the presenter through PresenterOps, one method per user action. Model
 * work is asynchronous and reports back through an OnDataLoaded callback: onSuccess carries the
 * result and onError the failure. RequiredViewOps is what the presenter may call on the view.
 * PresenterOps extends FragmentOps, so fragments can be given only the narrower presenter
 * interface.
 */
package dk.oblarel.venue.mvp.contracts;

import dk.oblarel.venue.generel.Constants;
import dk.oblarel.venue.models.venueapi.AddressConfiguration;
import dk.oblarel.venue.mvp.views.fragments.base.IFragmentOps;
import dk.oblarel.venue.mvp.views.interfaces.IPresenter;
import dk.oblarel.venue.mvp.views.interfaces.IRequiredViewOps;

import java.util.List;

public interface LoginContract {

    /**
     * Required view methods available in Activity
     */
    interface RequiredViewOps extends IRequiredViewOps {

        void onLoginFailed();

        void onConfReady();
    }

    /**
     * View (fragment) methods for Presenter
     */
    interface RequiredFragmentOps extends IFragmentOps {
    }

    /**
     * Presenter operations required by the Model layer.
     */
    interface RequiredPresenterModelOps {
    }

    /**
     * Operations offered from Presenter layer
     */
    interface FragmentOps extends IPresenter {
    }

    /**
     * Callback for loaded data
     */
    interface OnDataLoaded<T> {

        void onSuccess(T object);

        void onError(Throwable e);
    }

    /**
     * Operations offered from View layer.
     */
    interface PresenterOps extends FragmentOps, IPresenter {

        /**
         * Hands the presenter the current view, for example after the activity is recreated.
         */
        void onConfigurationChanged(RequiredViewOps viewOps);

        void onForgotPassword();

        void onLoginUsingEmail(String email, String password);

        void onLoginUsingGuest();

        void onLoginUsingGoogle();

        void onLoginByNewProfile();

        void onShowTerms();

        void onGetAddressConfiguration();

        void startGeoFencingIfAllowed();

        List<AddressConfiguration> getAddressConfigurations();
    }

    /**
     * Operations offered from Model layer.
     */
    interface ModelOps {

        void onLoginUsingEmail(String email, String password,
                               OnDataLoaded<Boolean> resultComplete);

        void getAddressConfigurations(LoginContract.OnDataLoaded<List<AddressConfiguration>> resultComplete);

        /**
         * A Void result can only be null, so onSuccess here signals completion only.
         */
        void onLoginUsingSocialMedia(Constants.LoginType loginType, String socialToken,
                                     OnDataLoaded<Void> resultComplete);
    }
}
