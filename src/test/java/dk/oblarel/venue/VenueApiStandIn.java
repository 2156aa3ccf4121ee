package dk.oblarel.venue;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import dk.oblarel.venue.handlers.VenueRestHandler;
import dk.oblarel.venue.models.rest.OnGetResponseCallback;
import dk.oblarel.venue.models.venueapi.config.ClubConfiguration;
import dk.oblarel.venue.mvp.contracts.LoginContract;
import dk.oblarel.venue.mvp.models.LoginModel;
import dk.oblarel.venue.services.configuration.ClubConfigurationService;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test helpers around the venue API stand-in (stubs/venue-api), which stubs/run.sh starts on the
 * address of the setting R.string.venue_api_config_url.
 */
public final class VenueApiStandIn {

    private VenueApiStandIn() {
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Fetches the club configurations from the stand-in, stores them and selects the club at the
     * given position, as the club selector does.
     */
    /** Logs the seeded fan in by e-mail through the login screen's model and waits for the answer. */
    public static void logInWithEmail(Context context) {
        Boolean[] loggedIn = new Boolean[1];
        new LoginModel(context).onLoginUsingEmail("fan@oblarel.test", "goal2026", new LoginContract.OnDataLoaded<Boolean>() {
            @Override
            public void onSuccess(Boolean object) {
                loggedIn[0] = object;
            }

            @Override
            public void onError(Throwable e) {
                throw new AssertionError(e);
            }
        });
        await(() -> loggedIn[0] != null);
    }

    public static ClubConfiguration selectClub(Context context, int position) {
        final List<?>[] clubs = new List<?>[1];
        VenueRestHandler.getInstance(context).doGetClubConfigurations(context, new OnGetResponseCallback<List<ClubConfiguration>>() {
            @Override
            public void onSuccess(List<ClubConfiguration> data) {
                clubs[0] = data;
            }

            @Override
            public void onError(Throwable error) {
                throw new AssertionError(error);
            }
        });
        await(() -> clubs[0] != null);
        @SuppressWarnings("unchecked")
        List<ClubConfiguration> configurations = (List<ClubConfiguration>) clubs[0];
        ClubConfigurationService.Companion.setConfigurations(context, configurations);
        ClubConfiguration club = configurations.get(position);
        ClubConfigurationService.Companion.setSelectedClub(context, club.getVenueId());
        VenueRestHandler.getInstance(context).updateSelectedClub(club);
        return club;
    }

    /**
     * Starts a second stand-in with the given data file on the next port, and points the app's
     * club configurations at it. Stop it with destroy().
     */
    public static Process startWithData(Context context, String dataFile) throws Exception {
        String url = context.getString(R.string.venue_api_config_url);
        int port = new URL(url).getPort() + 1;
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (!new File(dir, "stubs/venue-api/server.js").exists()) {
            dir = dir.getParentFile();
        }
        Process process = new ProcessBuilder("node", new File(dir, "stubs/venue-api/server.js").getPath(),
                String.valueOf(port), dataFile).inheritIO().start();
        String otherUrl = url.replace(":" + (port - 1) + "/", ":" + port + "/");
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            try {
                ((HttpURLConnection) new URL(otherUrl + "api/vouchers").openConnection()).getResponseCode();
                break;
            } catch (Exception notYet) {
                assertTrue("stand-in did not start", System.currentTimeMillis() < end);
                Thread.sleep(100);
            }
        }
        ReflectionHelpers.setField(VenueRestHandler.getInstance(context), "mConfigurationUrl", otherUrl);
        return process;
    }
}
