/*
 * Drives the season card lend and reclaim flow under Robolectric for a logged-in customer. Tapping
 * the FC Oblarel 2026/27 row in the wallet tab of MainActivity starts the details screen for a
 * result, and the test builds SeasonCardDetailsActivity itself from that recorded intent. A button
 * on the details screen either opens the lend dialog or reclaims the card. Its result code and
 * result intent are then handed back to MainActivity through receiveResult, which is what brings
 * up the success text. Card 21's lentTo field confirms each change. openCardsAndPress fills
 * mRequest and mDetails, so it must run before either field is used.
 */
package dk.oblarel.venue.mvp.views.activities;

import static dk.oblarel.venue.mvp.VenueStandIn.call;
import static dk.oblarel.venue.mvp.VenueStandIn.findText;
import static dk.oblarel.venue.mvp.VenueStandIn.logIn;
import static dk.oblarel.venue.mvp.VenueStandIn.rowOf;
import static dk.oblarel.venue.mvp.VenueStandIn.tab;
import static dk.oblarel.venue.mvp.VenueStandIn.waitFor;
import static dk.oblarel.venue.mvp.VenueStandIn.wallet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import dk.oblarel.venue.R;
import dk.oblarel.venue.handlers.ServiceHandler;
import dk.oblarel.venue.models.venueapi.SeasonCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SeasonCardDetailsActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Intent recorded by the latest openCardsAndPress; receiveResult matches the pending request
     * by this intent, so it must be the same one.
     */
    private Intent mRequest;
    /**
     * Controller of the most recently built details activity, kept so a test can recreate it and
     * reach the new instance through get().
     */
    private ActivityController<SeasonCardDetailsActivity> mDetails;

    /**
     * Opens the lendable season cards from the wallet, presses the first card's button with the
     * given label and hands the answer back to the main screen.
     */
    private SeasonCardDetailsActivity openCardsAndPress(MainActivity main, String button) {
        // Tab index 1 is the view holding the wallet list.
        View walletTab = tab(main, 1);
        // The season card row only exists once the wallet has loaded, so it is polled for before
        // it is clicked.
        waitFor(() -> findText(walletTab, "FC Oblarel 2026/27") != null);
        rowOf(findText(walletTab, "FC Oblarel 2026/27")).performClick();
        // The row click must start the details screen for a result; Robolectric only records that
        // start, so the activity is built here from the recorded intent.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(8000, request.requestCode);
        mRequest = request.intent;
        // setup() takes the activity through create, start, resume and visible, so its buttons
        // exist and can be clicked.
        mDetails = Robolectric.buildActivity(SeasonCardDetailsActivity.class, request.intent).setup();
        SeasonCardDetailsActivity details = mDetails.get();
        // The button is found by its visible label, which is how the lend and reclaim buttons are
        // told apart.
        findText(details.getWindow().getDecorView(), button).performClick();
        return details;
    }

    /** Types the e-mail into the lend dialog and presses OK. */
    private static void lendTo(SeasonCardDetailsActivity details, String email) {
        // The lend dialog fragment may not be in the fragment manager yet when the button click
        // returns, so it is polled for before being cast and read.
        waitFor(() -> details.getSupportFragmentManager().findFragmentByTag("") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag("")).getDialog();
        ((EditText) dialog.findViewById(R.id.dialog_lendseasoncard_input_edittext)).setText(email);
        // The positive button sends the e-mail; the wait below returns only once the activity has
        // begun finishing, and its result is set by then.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(details::isFinishing);
    }

    /**
     * Fetches the wallet through wallet(context) on each call and scans the first season's cards
     * for id 21; a missing card fails the test with an AssertionError rather than returning null.
     */
    private SeasonCard card21() {
        for (SeasonCard card : wallet(context).getSeasons().get(0).getSeasoncards()) {
            if (card.getId() == 21) {
                return card;
            }
        }
        throw new AssertionError("card 21 missing");
    }

    @Test
    public void lendsASeasonCardByEmailAndReclaimsIt() {
        logIn(context, "2", "fan@oblarel.test", "goal2026");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        SeasonCardDetailsActivity details = openCardsAndPress(main, context.getString(R.string.button_lend_season_card));
        lendTo(details, "friend@oblarel.test");
        assertEquals(8001, shadowOf(details).getResultCode());
        // The default of false makes this fail if the extra is absent, not only if it is false.
        assertTrue(shadowOf(details).getResultIntent().getBooleanExtra("GAMEPRODUCT_EXTRAS_RESULT", false));
        assertEquals("friend@oblarel.test", card21().getLentTo());
        // Without handing the result back, MainActivity never shows the success text and the wait
        // below is never met.
        shadowOf(main).receiveResult(mRequest, 8001, shadowOf(details).getResultIntent());
        waitFor(() -> findText(main.getWindow().getDecorView(), context.getString(R.string.lend_season_card_success)) != null);

        // This call overwrites mRequest and mDetails, so the receiveResult below matches the
        // reclaim request rather than the lend one.
        SeasonCardDetailsActivity reclaim = openCardsAndPress(main, context.getString(R.string.button_reclaim_season_card));
        // Reclaiming has no dialog: the button press alone finishes the screen.
        waitFor(reclaim::isFinishing);
        assertEquals(8002, shadowOf(reclaim).getResultCode());
        // After the reclaim, the card's lentTo is null again.
        assertNull(card21().getLentTo());
        shadowOf(main).receiveResult(mRequest, 8002, shadowOf(reclaim).getResultIntent());
        waitFor(() -> findText(main.getWindow().getDecorView(), context.getString(R.string.reclaim_season_card_success)) != null);
    }

    @Test
    public void lendsThroughADialogRecreatedWithItsScreen() {
        logIn(context, "2", "fan@oblarel.test", "goal2026");
        openCardsAndPress(Robolectric.buildActivity(MainActivity.class).setup().get(), context.getString(R.string.button_lend_season_card));
        // Recreation destroys the details activity while the lend dialog is open; lendTo can only
        // find the dialog on mDetails.get() if it is rebuilt with the new instance.
        mDetails.recreate();

        lendTo(mDetails.get(), "friend@oblarel.test");
        assertEquals(8001, shadowOf(mDetails.get()).getResultCode());
        assertEquals("friend@oblarel.test", card21().getLentTo());
        // Reclaims card 21 straight through ServiceHandler rather than through the details screen,
        // so the card ends the test no longer lent.
        Void reclaimed = call(cb -> ServiceHandler.getInstance(context).reclaimSeasonCard(21, cb));
    }
}
