/*
 * Exercises the navigation drawer of MainActivity for a logged-in customer. The drawer shows the
 * customer's name, and the impressum item opens a dialog showing the imprint text. The settings
 * item launches SettingsActivity, whose sound switch writes a shared preference. Logout clears the
 * JWT and starts ClubSelectorActivity. The impressum text is fetched from the web content endpoint
 * and stored in WebContentService before the activity is built, so the dialog has that text to
 * show.
 */
package dk.oblarel.venue.mvp.views.fragments;

import static dk.oblarel.venue.mvp.VenueStandIn.findText;
import static dk.oblarel.venue.mvp.VenueStandIn.logIn;
import static dk.oblarel.venue.mvp.VenueStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.appcompat.widget.SwitchCompat;

import dk.oblarel.venue.R;
import dk.oblarel.venue.handlers.LoginHandler;
import dk.oblarel.venue.handlers.TokenHandler;
import dk.oblarel.venue.handlers.VenueRestHandler;
import dk.oblarel.venue.models.venueapi.WebContentContainer;
import dk.oblarel.venue.mvp.clubselector.ClubSelectorActivity;
import dk.oblarel.venue.mvp.views.activities.MainActivity;
import dk.oblarel.venue.mvp.views.activities.SettingsActivity;
import dk.oblarel.venue.services.webcontent.WebContentLabel;
import dk.oblarel.venue.services.webcontent.WebContentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheCustomerAndRunsSettingsImpressumAndLogout() {
        // LoginHandler keeps the first context it is given; a test's application is new.
        ReflectionHelpers.setStaticField(LoginHandler.class, "instance", null);
        logIn(context, "1", "fan@oblarel.test", "goal2026");
        // blockingFirst waits for the response, and its body becomes the container's content; the
        // other two container fields stay null.
        WebContentService.setWebContent(context, new WebContentContainer(VenueRestHandler.getInstance(context)
                .doGetWebcontent(WebContentLabel.Impressum).blockingFirst().body(), null, null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The name only appears once the drawer has filled in the customer, so the test polls for
        // it.
        waitFor(() -> findText(activity.findViewById(R.id.navigation_drawer), "Fiona Fan") != null);

        activity.findViewById(R.id.menu_item_impressum).performClick();
        // This dialog lives in the platform fragment manager, not the support one, matching the
        // android.app.DialogFragment cast below.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("") != null);
        DialogFragment impressum = (DialogFragment) activity.getFragmentManager().findFragmentByTag("");
        assertNotNull(findText(impressum.getView(), "Oblarel Sports, Stadium Road 1"));
        impressum.getView().findViewById(R.id.dialog_venue_message_left_button).performClick();
        // The left button must remove the fragment, not merely hide it, for the lookup to return
        // null.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("") == null);

        activity.findViewById(R.id.menu_item_settings).performClick();
        // Robolectric only records the started intent, so SettingsActivity is built from it by
        // hand.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ((SwitchCompat) settingsActivity.findViewById(R.id.settings_sounds_switch)).performClick();
        // The lookup defaults to true, so a false value can only have been written by the switch
        // click.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.shared_allow_sounds), true));

        activity.findViewById(R.id.menu_item_logout).performClick();
        // Logout must both drop the stored token and start the club selector.
        assertNull(TokenHandler.Companion.instance(context).getJwtToken());
        assertEquals(ClubSelectorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
