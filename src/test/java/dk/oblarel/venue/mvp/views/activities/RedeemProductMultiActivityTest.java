/*
 * Covers redeeming several products at once. The wallet tab's top bar opens
 * RedeemProductMultiActivity, where plus buttons set per-row amounts. buttonOne moves on to a
 * confirmation with a swipe view, and the result dialog's left button sends a refresh intent back
 * to the main screen, whose wallet then shows the reduced counts. A second test uses a short
 * screen so a row scrolls out of view, and checks that an amount chosen there is still kept.
 */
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
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.oblarel.venue.R;
import dk.oblarel.venue.handlers.StorageHandler;
import dk.oblarel.venue.models.venueapi.CustomerProducts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class RedeemProductMultiActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void redeemsTwoProductsAtOnceAndTheWalletShowsWhatIsLeft() {
        logIn(context, "2", "fan@oblarel.test", "goal2026");
        int beer = quantity(context, 1);
        int soda = quantity(context, 2);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View walletTab = tab(main.get(), 1);
        waitFor(() -> findText(walletTab, beer + " × Beer") != null);
        // Clicking the top bar starts the multi-redeem screen, whose intent is taken from the main
        // screen below.
        walletTab.findViewById(R.id.topBarLayout).performClick();

        RedeemProductMultiActivity activity = Robolectric.buildActivity(RedeemProductMultiActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        View rows = activity.findViewById(R.id.redeemRecyclerView);
        // Both rows must be listed before either plus button is pressed.
        waitFor(() -> findText(rows, "Soda") != null);
        rowOf(findText(rows, "Beer")).findViewById(R.id.buttonPlus).performClick();
        rowOf(findText(rows, "Soda")).findViewById(R.id.buttonPlus).performClick();
        // With one Beer and one Soda chosen, buttonOne moves on to the confirmation.
        activity.findViewById(R.id.buttonOne).performClick();

        // The confirmation is searched in the activity's own window, where it must list "1 ×
        // Soda".
        View confirm = activity.getWindow().getDecorView();
        waitFor(() -> findText(confirm, "1 × Soda") != null);
        slide(confirm.findViewById(R.id.redeemSwipeView));
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("") != null);
        assertEquals(beer - 1, quantity(context, 1));
        assertEquals(soda - 1, quantity(context, 2));

        DialogFragment result = (DialogFragment) activity.getFragmentManager().findFragmentByTag("");
        result.getView().findViewById(R.id.dialog_venue_message_left_button).performClick();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals("refresh", back.getStringExtra("FRAGMENT_WALLET"));
        // The refresh intent is delivered to the existing main screen, whose wallet tab view,
        // captured earlier, must show the new counts.
        main.newIntent(back);
        waitFor(() -> findText(walletTab, (beer - 1) + " × Beer") != null);
        assertNotNull(findText(walletTab, (soda - 1) + " × Soda"));
    }

    @Test
    @Config(qualifiers = "h240dp")
    public void keepsTheQuantitiesOfRowsScrolledOutOfView() {
        logIn(context, "2", "fan@oblarel.test", "goal2026");
        // The cache is filled first because the screen is built here without an intent or a main
        // screen in front of it.
        StorageHandler.getInstance(context).saveFile(CustomerProducts.class, wallet(context), "Cache", "CustomerProducts");
        RedeemProductMultiActivity activity = Robolectric.buildActivity(RedeemProductMultiActivity.class).setup().get();
        RecyclerView rows = activity.findViewById(R.id.redeemRecyclerView);
        waitFor(() -> findText(rows, "Beer") != null);
        rowOf(findText(rows, "Beer")).findViewById(R.id.buttonPlus).performClick();
        ((LinearLayoutManager) rows.getLayoutManager()).scrollToPositionWithOffset(1, 0);
        // Waits until Soda is shown and Beer is no longer among the visible rows.
        waitFor(() -> findText(rows, "Soda") != null && findText(rows, "Beer") == null);
        rowOf(findText(rows, "Soda")).findViewById(R.id.buttonPlus).performClick();

        // Moving on with one amount set on an off-screen row and one on a visible row.
        activity.findViewById(R.id.buttonOne).performClick();
        waitFor(() -> activity.getWindow().getDecorView().findViewById(R.id.redeemSwipeView) != null);
        // No toast may appear, and the swipe view must be reached.
        assertNull(ShadowToast.getLatestToast());
    }
}
