/*
 * Checks that logout clears the saved JWT, the cached files and the club choice, so that a fresh
 * SplashActivity leads to the club selector, which then waits on its grid of two clubs instead of
 * moving on.
 */
package dk.oblarel.venue.handlers;

import static dk.oblarel.venue.VenueApiStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import dk.oblarel.venue.R;
import dk.oblarel.venue.VenueApiStandIn;
import dk.oblarel.venue.models.venueapi.Customer;
import dk.oblarel.venue.mvp.clubselector.ClubSelectorActivity;
import dk.oblarel.venue.mvp.views.activities.SplashActivity;
import dk.oblarel.venue.services.configuration.ClubConfigurationService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logoutEmptiesTheSessionAndTheNextStartShowsClubSelection() {
        VenueApiStandIn.selectClub(app, 0);
        VenueApiStandIn.logInWithEmail(app);
        // Puts a file under the Cache folder so there is something for logout to remove, as
        // checked below.
        StorageHandler.getInstance(app).saveFile(Customer.class, new Customer(), "Cache", "User");
        assertNotNull(TokenHandler.Companion.instance(app).getJwtToken());

        // Sets the static instance to null so the handler that logout runs on is not one kept from
        // earlier in the process.
        ReflectionHelpers.setStaticField(LoginHandler.class, "instance", null);
        LoginHandler.getInstance(app).logout();

        assertNull(TokenHandler.Companion.instance(app).getJwtToken());
        assertFalse(new File(app.getFilesDir(), "Cache").exists());
        // The stored choice is the value -999 rather than a removed key, and getSelectedClub reads
        // it as no club.
        assertEquals("-999", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("ClubConfigurationService.SELECTED_CLUB_KEY", null));
        assertNull(ClubConfigurationService.getSelectedClub(app));

        // The splash screen's started intent is passed on so the selector gets the same extras.
        Intent selector = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        ClubSelectorActivity next = Robolectric.buildActivity(ClubSelectorActivity.class, selector).setup().get();
        RecyclerView grid = next.findViewById(R.id.activity_club_selector_recyclerview);
        await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
        assertNull(shadowOf(next).getNextStartedActivity());
    }
}
