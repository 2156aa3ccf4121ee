/*
 * Pairs the redeem screen's view, which is told once the product is known, with its presenter,
 * which sets up the quantity spinner and the slide-to-redeem bar.
 */
package dk.oblarel.venue.mvp.contracts;

import android.view.View;

import dk.oblarel.venue.models.venueapi.Product;
import dk.oblarel.venue.mvp.views.interfaces.IPresenter;
import dk.oblarel.venue.mvp.views.interfaces.IRequiredViewOps;
import dk.oblarel.venue.widget.VenueSpinner;

/**
 * Groups the view and presenter interfaces of the single-product redeem screen.
 */
public interface RedeemProductFlowContract {

    interface RequiredViewOps extends IRequiredViewOps {

        void onProductLoaded(Product product);
    }

    interface PresenterOps extends IPresenter {

        void onVenueButtonBarInit(View layoutView);

        /**
         * The presenter fills the spinner with the choices 1 to quantity, so a quantity of zero
         * leaves the spinner empty.
         */
        void onVenueSpinnerInit(VenueSpinner spinner, int quantity);
    }
}
