/*
 * Checks that SplashActivity, opened by a notification tap, passes the notification title and body
 * on to ClubSelectorActivity, sets the NOTIFICATION_OPENED setting and finishes. A second launch
 * without those extras must clear the flag again, so the flag only reflects the latest start.
 */
package dk.oblarel.venue.mvp.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import dk.oblarel.venue.handlers.SettingsHandler;
import dk.oblarel.venue.mvp.clubselector.ClubSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensClubSelectorHandingOnTheNotification() {
        Intent tap = new Intent(app, SplashActivity.class)
                .putExtra("NOTIFICATION_TITLE", "Goal").putExtra("NOTIFICATION_BODY", "2-1");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ClubSelectorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Goal", next.getStringExtra("NOTIFICATION_TITLE"));
        assertEquals("2-1", next.getStringExtra("NOTIFICATION_BODY"));
        assertTrue(SettingsHandler.getBooleanConfig(app, "NOTIFICATION_OPENED"));
        assertTrue(splash.isFinishing());

        // A plain launch with no notification extras must reset NOTIFICATION_OPENED to false.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertFalse(SettingsHandler.getBooleanConfig(app, "NOTIFICATION_OPENED"));
    }
}
