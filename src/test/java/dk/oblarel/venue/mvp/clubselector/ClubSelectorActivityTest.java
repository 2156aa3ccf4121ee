/*
 * Drives ClubSelectorActivity against the venue API and checks where it goes next: the grid of two
 * clubs, login or main after a choice depending on the stored JWT, the single-club path, and how
 * an empty club list is fetched again. grid waits until the adapter holds two clubs and lays the
 * list out, and navigation waits on the main looper for the next started intent; chooseSecondClub
 * combines them. Some tests point the handler's mConfigurationUrl at another server, a second
 * venue API process or an in-test HTTP server.
 */
package dk.oblarel.venue.mvp.clubselector;

import static dk.oblarel.venue.VenueApiStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;

import dk.oblarel.venue.R;
import dk.oblarel.venue.VenueApiStandIn;
import dk.oblarel.venue.handlers.SettingsHandler;
import dk.oblarel.venue.handlers.TokenHandler;
import dk.oblarel.venue.models.venueapi.Token;
import dk.oblarel.venue.models.venueapi.WebContentContainer;
import dk.oblarel.venue.mvp.views.activities.LoginActivity;
import dk.oblarel.venue.mvp.views.activities.MainActivity;
import dk.oblarel.venue.services.configuration.ClubConfigurationService;
import dk.oblarel.venue.services.webcontent.WebContentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Club selection against the venue API stand-in (two clubs seeded).
 */
@RunWith(RobolectricTestRunner.class)
public class ClubSelectorActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ClubSelectorActivity startSelector() {
        return Robolectric.buildActivity(ClubSelectorActivity.class).setup().get();
    }

    private static RecyclerView grid(ClubSelectorActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.activity_club_selector_recyclerview);
        // Waits for both clubs and the visible title, then lays the list out so rows exist as
        // children and view holders; without layout, getChildAt and
        // findViewHolderForAdapterPosition have nothing to return.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2
                && activity.findViewById(R.id.activity_club_selector_title).getVisibility() == View.VISIBLE);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    private static Intent navigation(ClubSelectorActivity activity) {
        ShadowActivity shadow = shadowOf(activity);
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the value is kept from the same
        // call that ended the wait.
        await(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    private Intent chooseSecondClub() {
        ClubSelectorActivity activity = startSelector();
        grid(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        return navigation(activity);
    }

    @Test
    public void twoClubsShowTheGrid() {
        RecyclerView grid = grid(startSelector());

        // After layout the children follow adapter order, first club then second.
        assertEquals("FC Oblarel", ((TextView) grid.getChildAt(0).findViewById(R.id.item_club_selector_name)).getText().toString());
        assertEquals("Oblarel Handball", ((TextView) grid.getChildAt(1).findViewById(R.id.item_club_selector_name)).getText().toString());
        assertEquals(2, ClubConfigurationService.Companion.getConfigurations(app).size());
    }

    @Test
    public void choosingAClubStoresItFetchesWebContentAndOpensLoginWithoutJwt() {
        Intent next = chooseSecondClub();

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Position 1 in the grid is the club with venueId 2.
        assertEquals("2", ClubConfigurationService.getSelectedClub(app).getVenueId());
        WebContentContainer webContent = WebContentService.getWebContent(app);
        assertEquals("Impressum", webContent.getImpressum().getTitle());
        assertEquals("About the app", webContent.getAboutApp().getTitle());
        assertEquals("Terms", webContent.getTerms().getTitle());
    }

    @Test
    public void issuedJwtOpensMainForgedJwtOpensLogin() {
        // Logs in at the first club beforehand so a JWT is stored when the second club is chosen.
        VenueApiStandIn.selectClub(app, 0);
        VenueApiStandIn.logInWithEmail(app);
        Token issued = TokenHandler.Companion.instance(app).getJwtToken();

        Intent next = chooseSecondClub();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("TOKEN", next.getStringExtra("LOGIN_TYPE"));

        String jwt = issued.getToken();
        // Changes the last two characters so the signature no longer matches: a token ending in A
        // gets BB, any other gets AA, so the last character always differs.
        String forged = jwt.substring(0, jwt.length() - 2) + (jwt.endsWith("A") ? "BB" : "AA");
        TokenHandler.Companion.instance(app).setJwtToken(new Gson().fromJson(
                "{\"token\":\"" + forged + "\",\"customerId\":1}", Token.class));
        // The forged token is set in both TokenHandler and the REST handler, so both hold it.
        dk.oblarel.venue.handlers.VenueRestHandler.getInstance(app).setmAuthorizationToken(forged);
        assertEquals(LoginActivity.class.getName(), chooseSecondClub().getComponent().getClassName());
    }

    @Test
    public void singleClubGoesStraightOnOnceEvenFromANotification() throws Exception {
        // Starts a second venue API with one club and points the club configuration URL at it;
        // selectClub below then fetches from it.
        Process oneClub = VenueApiStandIn.startWithData(app, "one-club.json");
        try {
            VenueApiStandIn.selectClub(app, 0);
            // Marks the start as coming from a notification.
            SettingsHandler.setBooleanConfig(app, "NOTIFICATION_OPENED", true);

            ClubSelectorActivity activity = startSelector();
            Intent next = navigation(activity);

            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            // With one club the selector goes on to login at once, finishes, and never sets the
            // grid's adapter.
            assertTrue(activity.isFinishing());
            RecyclerView grid = activity.findViewById(R.id.activity_club_selector_recyclerview);
            assertNull(grid.getAdapter());
            // Keeps the main looper running for about 400 ms to give any second navigation time to
            // appear.
            for (int i = 0; i < 20; i++) {
                VenueApiStandIn.await(() -> true);
                Thread.sleep(20);
            }
            assertNull(shadowOf(activity).getNextStartedActivity());
            // The club chosen by selectClub is still stored.
            assertNotNull(ClubConfigurationService.getSelectedClub(app));
        } finally {
            oneClub.destroy();
        }
    }

    @Test
    public void anEmptyClubListIsAskedForAgainAfterAPauseWhileShown() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes a free port; the server answers every request with an empty JSON array and
        // counts the requests.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("[]".getBytes());
            exchange.close();
        });
        server.start();
        try {
            ReflectionHelpers.setField(dk.oblarel.venue.handlers.VenueRestHandler.getInstance(app), "mConfigurationUrl",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            ActivityController<ClubSelectorActivity> selector = Robolectric.buildActivity(ClubSelectorActivity.class).setup();
            // About 400 ms of real time with the looper run: still one request, so an empty list
            // is not asked for again at once.
            for (int i = 0; i < 20; i++) {
                await(() -> requests.get() > 0);
                Thread.sleep(20);
            }
            assertEquals(1, requests.get());
            // Advances the looper's clock five seconds, which brings the second request.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            await(() -> requests.get() == 2);

            selector.pause();
            // While paused, a minute of looper time and 200 ms of real time bring no request;
            // resuming brings the third.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            Thread.sleep(200);
            assertEquals(2, requests.get());
            selector.resume();
            await(() -> requests.get() == 3);
        } finally {
            server.stop(0);
        }
    }
}
