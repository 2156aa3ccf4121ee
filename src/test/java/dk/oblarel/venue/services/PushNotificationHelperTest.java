/*
 * Tests push notification handling for a club built from a JSON configuration. A received message
 * must be posted in the club's primary colour, on a channel that exists, and must open
 * SplashActivity with a launcher action carrying the title and body. PushNotificationHelper must
 * subscribe to, and unsubscribe from, a global topic plus the club's own topic when the club has
 * one. selectClub replaces the stored configurations with the single parsed club and selects it,
 * so each call overrides the club before it.
 */
package dk.oblarel.venue.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;


import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dk.oblarel.venue.models.venueapi.config.ClubConfiguration;
import dk.oblarel.venue.mvp.views.activities.SplashActivity;
import dk.oblarel.venue.services.configuration.ClubConfigurationService;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void selectClub(String json) {
        ClubConfiguration club = new Gson().fromJson(json, ClubConfiguration.class);
        ClubConfigurationService.Companion.setConfigurations(context, Collections.singletonList(club));
        ClubConfigurationService.Companion.setSelectedClub(context, club.getVenueId());
    }

    @Test
    public void receivedMessageIsShownInClubColourAndOpensLauncher() {
        selectClub("{\"venueId\":\"7\",\"primaryColor\":\"FF0000\",\"pushTopic\":\"club7\"}");
        Bundle bundle = new Bundle();
        // gcm.n.title and gcm.n.body are the bundle keys RemoteMessage reads a notification's
        // title and body from.
        bundle.putString("gcm.n.title", "Goal");
        bundle.putString("gcm.n.body", "2-1");

        Robolectric.buildService(VenueFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(bundle));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is expected to post under notification id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        // primaryColor FF0000 carries no alpha, so the expected colour is the same red made fully
        // opaque: 0xFFFF0000.
        assertEquals(0xFFFF0000, notification.color);
        // The notification's channel id must name a channel the service has registered with the
        // manager.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        // The saved intent of the PendingIntent is the one a tap would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, tap.getAction());
        assertEquals("Goal", tap.getStringExtra("NOTIFICATION_TITLE"));
        assertEquals("2-1", tap.getStringExtra("NOTIFICATION_BODY"));
    }

    @Test
    public void topicsAreTheGlobalAndTheClubsOne() {
        // One instance is read after each step; getSubscribedTopics returns a copy, so it is
        // called again for each check.
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        selectClub("{\"venueId\":\"7\",\"pushTopic\":\"club7\"}");
        PushNotificationHelper.subscribe(context);
        assertTrue(messaging.getSubscribedTopics().containsAll(Arrays.asList("global", "club7")));
        PushNotificationHelper.unsubscribe(context);
        // unsubscribe must drop both the global and the club topic.
        assertFalse(messaging.getSubscribedTopics().contains("global"));
        assertFalse(messaging.getSubscribedTopics().contains("club7"));

        // A club without a topic still gets the global one.
        selectClub("{\"venueId\":\"8\"}");
        // Club 8's JSON has no pushTopic, so only the global topic is expected.
        PushNotificationHelper.subscribe(context);
        assertTrue(messaging.getSubscribedTopics().contains("global"));
        PushNotificationHelper.unsubscribe(context);
        assertFalse(messaging.getSubscribedTopics().contains("global"));
    }
}
