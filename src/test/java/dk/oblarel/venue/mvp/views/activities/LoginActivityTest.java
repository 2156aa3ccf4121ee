package dk.oblarel.venue.mvp.views.activities;

import static dk.oblarel.venue.VenueApiStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import dk.oblarel.venue.R;
import dk.oblarel.venue.VenueApiStandIn;
import dk.oblarel.venue.handlers.LoginHandler;
import dk.oblarel.venue.handlers.ServiceHandler;
import dk.oblarel.venue.handlers.TokenHandler;
import dk.oblarel.venue.models.datamodels.User;
import dk.oblarel.venue.models.rest.OnGetResponseCallback;
import dk.oblarel.venue.models.venueapi.Token;
import dk.oblarel.venue.models.venueapi.WebContent;
import dk.oblarel.venue.models.venueapi.WebContentContainer;
import dk.oblarel.venue.mvp.contracts.LoginContract;
import dk.oblarel.venue.mvp.presenters.LoginPresenter;
import dk.oblarel.venue.handlers.VenueRestHandler;
import dk.oblarel.venue.services.webcontent.WebContentLabel;
import dk.oblarel.venue.services.webcontent.WebContentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import retrofit2.Response;

/**
 * The login screen against the venue API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Robolectric application shared by every test; the token, service, storage and web content
     * lookups below all take it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private LoginActivity activity;

    @Before
    public void chooseClubAndOpenLogin() {
        // Nulling the static field forces the login handler to be created anew for this test
        // instead of reusing the one an earlier test left behind.
        ReflectionHelpers.setStaticField(LoginHandler.class, "instance", null);
        VenueApiStandIn.selectClub(app, 0);
        // These extras are passed in so mainOpened can check that MainActivity receives them
        // unchanged.
        Intent intent = new Intent(app, LoginActivity.class)
                .putExtra("NOTIFICATION_TITLE", "Goal").putExtra("NOTIFICATION_MESSAGE", "2-1");
        // setup() drives the activity through create, start and resume to visible, so its views
        // exist and can be clicked at once.
        activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Fills both login fields; an empty string leaves a field blank, as the forgot-password test
     * relies on.
     */
    private void type(String email, String password) {
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
    }

    /**
     * Polls until the login screen has started an activity and returns that intent for
     * test-specific checks. It requires MainActivity as the target, both notification extras
     * copied through, and the login screen finishing.
     */
    private Intent mainOpened() {
        // One-element array, because the lambda cannot assign a local; it carries the polled
        // intent out of await.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("Goal", next[0].getStringExtra("NOTIFICATION_TITLE"));
        assertEquals("2-1", next[0].getStringExtra("NOTIFICATION_MESSAGE"));
        assertTrue(activity.isFinishing());
        return next[0];
    }

    /**
     * Blocks until validateToken answers through either callback. It returns true on success and
     * false on error; a null slot means no answer yet, which is what await polls for.
     */
    private boolean standInAccepts() {
        Boolean[] valid = new Boolean[1];
        ServiceHandler.getInstance(app).validateToken(new OnGetResponseCallback<Response<Void>>() {
            @Override
            public void onSuccess(Response<Void> object) {
                valid[0] = true;
            }

            @Override
            public void onError(Throwable error) {
                valid[0] = false;
            }
        });
        await(() -> valid[0] != null);
        return valid[0];
    }

    @Test
    public void emailLoginStoresAnAcceptedJwtAndOpensMain() {
        type("fan@oblarel.test", "goal2026");
        activity.findViewById(R.id.login_button).performClick();

        Intent main = mainOpened();
        assertEquals("EMAIL", main.getStringExtra("LOGIN_TYPE"));
        assertEquals("fan@oblarel.test", main.<User>getParcelableExtra("USER").getEmail());
        assertEquals(1, TokenHandler.Companion.instance(app).getJwtToken().getCustomerId());
        assertTrue(standInAccepts());
    }

    @Test
    public void wrongPasswordShowsTheFailureAndStoresNothing() {
        type("fan@oblarel.test", "offside");
        activity.findViewById(R.id.login_button).performClick();

        await(() -> activity.findViewById(R.id.login_failed).getVisibility() == View.VISIBLE);
        assertNull(TokenHandler.Companion.instance(app).getJwtToken());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Clicks the Google button and returns the intent started for a result, which receiveResult
     * needs in order to match the reply.
     */
    private Intent startGoogleSignIn() {
        activity.findViewById(R.id.login_google_button).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Takes one more entry off the plain started-activity queue, so a later mainOpened poll
        // cannot pick up a start left over from this click.
        shadowOf(activity).getNextStartedActivity();
        return signIn;
    }

    /** The result a device returns for the stand-in's Google account. */
    private static Intent googleAccountResult() throws Exception {
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new android.accounts.Account("fan@oblarel.test", "com.google"));
        for (java.lang.reflect.Field field : GoogleSignInAccount.class.getDeclaredFields()) {
            if (field.getType() == String.class && !java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                Object before = field.get(account);
                field.set(account, "109876543210");
                // The loop stops at the first field that makes getId() return the value; if none
                // does, the account keeps its original id.
                if ("109876543210".equals(account.getId())) {
                    break;
                }
                // Restoring the earlier value means a field that is not the id leaves the account
                // as it was.
                field.set(account, before);
            }
        }
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    @Test
    public void googleSignInResultLogsInTheGoogleUser() throws Exception {
        // An OK result is delivered to the request captured by startGoogleSignIn, with the built
        // account as its data.
        shadowOf(activity).receiveResult(startGoogleSignIn(), Activity.RESULT_OK, googleAccountResult());

        Intent main = mainOpened();
        assertEquals("GOOGLE", main.getStringExtra("LOGIN_TYPE"));
        assertEquals(1, TokenHandler.Companion.instance(app).getJwtToken().getCustomerId());
    }

    @Test
    public void googleSignInResultReachesTheLoginScreenOfARecreatedProcess() throws Exception {
        startGoogleSignIn();
        ReflectionHelpers.setStaticField(LoginHandler.class, "instance", null);
        activity = Robolectric.buildActivity(LoginActivity.class, activity.getIntent()).setup().get();

        activity.onActivityResult(LoginHandler.GOOGLE_SIGNIN, Activity.RESULT_OK, googleAccountResult());
        assertEquals("GOOGLE", mainOpened().getStringExtra("LOGIN_TYPE"));
    }

    @Test
    public void cancelledOrFailedGoogleSignInShowsTheFailure() {
        // First a cancelled result with no data, then a cancelled result carrying a non-success
        // status.
        Intent signIn = startGoogleSignIn();
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        await(() -> activity.findViewById(R.id.login_failed).getVisibility() == View.VISIBLE);

        // Hiding the failure view between the two results keeps the second await from passing on
        // the first result's leftover state.
        activity.findViewById(R.id.login_failed).setVisibility(View.GONE);
        shadowOf(activity).receiveResult(startGoogleSignIn(), Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12500)));
        await(() -> activity.findViewById(R.id.login_failed).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void guestLoginOpensMainWithAGuestToken() {
        activity.findViewById(R.id.login_guest_button).performClick();

        assertEquals("GUEST", mainOpened().getStringExtra("LOGIN_TYPE"));
        assertTrue(standInAccepts());
    }

    @Test
    public void newProfileIsCreatedAndLoggedIn() {
        // nanoTime makes the address new on each run, so creating the profile cannot clash with
        // one that already exists.
        String email = "new" + System.nanoTime() + "@oblarel.test";
        type(email, "kickoff");
        activity.findViewById(R.id.login_new_profile_button).performClick();

        assertEquals(email, mainOpened().<User>getParcelableExtra("USER").getEmail());
        Token token = TokenHandler.Companion.instance(app).getJwtToken();
        // A new profile must get a customer id other than 1, the id of the existing fan account.
        assertNotEquals(1, token.getCustomerId());
    }

    @Test
    public void forgotPasswordResetsThePasswordOfTheTypedEmail() {
        // Only the email is needed to request a reset, so the password is left empty.
        type("reset@oblarel.test", "");
        activity.findViewById(R.id.login_forgot_password_button).performClick();

        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.login_password_reset_sent), ShadowToast.getTextOfLatestToast());
        // Logging in afterwards with a new password is expected to fail, as the wait for the
        // failure view shows.
        type("reset@oblarel.test", "reset2026");
        activity.findViewById(R.id.login_button).performClick();
        await(() -> activity.findViewById(R.id.login_failed).getVisibility() == View.VISIBLE);
    }

    @Test
    public void termsShowTheClubsTerms() {
        // The terms are fetched synchronously via blockingFirst and stored with only the terms
        // slot filled, so the button's dialog reads them from WebContentService.
        WebContent terms = VenueRestHandler.getInstance(app).doGetWebcontent(WebContentLabel.Terms).blockingFirst().body();
        WebContentService.setWebContent(app, new WebContentContainer(null, null, terms));
        activity.findViewById(R.id.login_terms_button).performClick();

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Terms", dialog.getTitle().toString());
        assertTrue(dialog.getMessage().toString().startsWith("Tickets are personal."));
    }

    @Test
    public void addressConfigurationsArriveAndStartGeofencingWhenAllowed() {
        // The permission is granted before a second login screen is built, this time without
        // extras. Its presenter is then read from the private mPresenter field.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LoginActivity allowed = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginContract.PresenterOps presenter = ReflectionHelpers.getField(allowed, "mPresenter");

        await(() -> presenter.getAddressConfigurations().size() == 1);
        assertEquals("Oblarel Stadium", presenter.getAddressConfigurations().get(0).getName());
        Intent geofence = new Intent(LoginPresenter.GEOFENCE_ACTION).setPackage(app.getPackageName());
        // FLAG_NO_CREATE returns an existing matching PendingIntent or null and never creates one,
        // so a non-null result proves the geofence broadcast was registered.
        assertNotNull(PendingIntent.getBroadcast(app, 0, geofence, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
    }
}
