package dk.oblarel.venue.mvp.views.activities;

import static dk.oblarel.venue.mvp.VenueStandIn.findText;
import static dk.oblarel.venue.mvp.VenueStandIn.logIn;
import static dk.oblarel.venue.mvp.VenueStandIn.quantity;
import static dk.oblarel.venue.mvp.VenueStandIn.rowOf;
import static dk.oblarel.venue.mvp.VenueStandIn.slide;
import static dk.oblarel.venue.mvp.VenueStandIn.tab;
import static dk.oblarel.venue.mvp.VenueStandIn.waitFor;
import static dk.oblarel.venue.mvp.VenueStandIn.wallet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;

import dk.oblarel.venue.R;
import dk.oblarel.venue.handlers.StorageHandler;
import dk.oblarel.venue.models.venueapi.CustomerProducts;
import dk.oblarel.venue.models.venueapi.Product;
import dk.oblarel.venue.widget.VenueSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class RedeemProductFlowActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Requires the amount spinner to be visible, selects a position, slides the confirm view and
     * waits for the result dialog. Position 1 gives "2 × Beer" and lowers the holding by 2, so
     * position p redeems p + 1 units.
     */
    private DialogFragment redeem(Intent intent, int spinnerPosition) {
        RedeemProductFlowActivity activity = Robolectric.buildActivity(RedeemProductFlowActivity.class, intent).setup().get();
        VenueSpinner amount = activity.findViewById(R.id.productAmount);
        assertEquals(View.VISIBLE, amount.getVisibility());
        amount.setSelection(spinnerPosition);
        slide(activity.findViewById(R.id.redeemSwipeView));
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("") != null);
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("");
    }

    @Test
    public void redeemsTwoOfAProductFromItsWalletRow() {
        logIn(context, "2", "fan@oblarel.test", "goal2026");
        // Product id 1 is Beer; the count is read before the main screen opens.
        int held = quantity(context, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View walletTab = tab(main, 1);
        waitFor(() -> findText(walletTab, held + " × Beer") != null);
        // rowOf climbs from the label to its whole wallet row, and clicking that row starts the
        // redeem screen.
        rowOf(findText(walletTab, held + " × Beer")).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The default of 0 would show up if the extra were missing.
        assertEquals(1L, intent.getLongExtra("PRODUCT_ID", 0));

        DialogFragment result = redeem(intent, 1);
        assertNotNull(findText(result.getView(), "2 × Beer"));
        assertEquals(held - 2, quantity(context, 1));

        // The left button must send the user back to MainActivity with the "refresh" extra for the
        // wallet tab.
        result.getView().findViewById(R.id.dialog_venue_message_left_button).performClick();
        Intent back = shadowOf(result.getActivity()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("refresh", back.getStringExtra("FRAGMENT_WALLET"));
    }

    @Test
    public void refusesMoreThanTheCustomerHolds() {
        logIn(context, "2", "fan@oblarel.test", "goal2026");
        // Product id 2 is the product the refused redeem is aimed at.
        int held = quantity(context, 2);
        // A wallet cached before others were redeemed still offers them.
        CustomerProducts stale = wallet(context);
        for (Product product : stale.getProducts()) {
            product.setQuantity(product.getQuantity() + 3);
        }
        // The stale cache adds 3 to every product, so the screen offers product 2 up to held + 3
        // units.
        StorageHandler.getInstance(context).saveFile(CustomerProducts.class, stale, "Cache", "CustomerProducts");

        // Position held + 2 redeems held + 3 units, for example 5 when 2 are held: more than the
        // customer holds.
        DialogFragment result = redeem(new Intent(context, RedeemProductFlowActivity.class).putExtra("PRODUCT_ID", 2L), held + 2);
        assertNotNull(findText(result.getView(), context.getString(R.string.dialog_redeem_failed_title)));
        // A refused redeem must leave the real holding unchanged.
        assertEquals(held, quantity(context, 2));
    }
}
