/*
 * Drives the login screen: the activity forwards each button here, and the presenter calls
 * LoginModel or, for Google, LoginHandler. Every successful login goes through openMain; failures
 * show the view's failure message, and a password reset reports through a toast. The view is held
 * weakly and replaced on configuration change, so each use checks it for null. Once the address
 * configurations load, the view is told and asks for proximity alerts around each address, which
 * read the list stored here.
 */
package dk.oblarel.venue.mvp.presenters;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.text.Html;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import dk.oblarel.venue.R;
import dk.oblarel.venue.generel.Constants;
import dk.oblarel.venue.handlers.LoginHandler;
import dk.oblarel.venue.handlers.SettingsHandler;
import dk.oblarel.venue.models.datamodels.User;
import dk.oblarel.venue.models.venueapi.AddressConfiguration;
import dk.oblarel.venue.models.venueapi.WebContent;
import dk.oblarel.venue.models.venueapi.WebContentContainer;
import dk.oblarel.venue.mvp.contracts.LoginContract;
import dk.oblarel.venue.mvp.models.LoginModel;
import dk.oblarel.venue.mvp.views.activities.MainActivity;
import dk.oblarel.venue.services.webcontent.WebContentService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Presenter of the login screen: each way of logging in ends in MainActivity with the user, the
 * login type and the notification extras the screen was opened with.
 */
public class LoginPresenter implements LoginContract.PresenterOps,
        LoginContract.RequiredPresenterModelOps,
        LoginHandler.OnSignInListener {

    /**
     * This is the action of the broadcasts the proximity alerts fire; setPackage in
     * startGeoFencingIfAllowed limits their delivery to this app's components.
     */
    public static final String GEOFENCE_ACTION = "dk.oblarel.venue.GEOFENCE";
    private final Activity mActivity;
    private WeakReference<LoginContract.RequiredViewOps> mView;
    private final LoginModel mModel;
    /**
     * The list starts empty, so startGeoFencingIfAllowed registers nothing until
     * onGetAddressConfiguration has replaced it.
     */
    private List<AddressConfiguration> mAddressConfigurations = new ArrayList<>();

    public LoginPresenter(Activity activity, LoginContract.RequiredViewOps view) {
        mActivity = activity;
        mView = new WeakReference<>(view);
        mModel = new LoginModel(activity);
        // A Google sign-in result can arrive after the process was recreated, for this screen.
        LoginHandler.getInstance(activity).setOnSignInListener(this);
    }

    @Override
    public void onConfigurationChanged(LoginContract.RequiredViewOps viewOps) {
        mView = new WeakReference<>(viewOps);
    }

    /**
     * Reads a form field by id straight from the activity and trims it; the new-profile and reset
     * flows use it because the activity triggers them without passing the text. Unlike the e-mail
     * login, where LoginActivity trims only the e-mail, this trims the password as well.
     */
    private String field(int id) {
        return ((EditText) mActivity.findViewById(id)).getText().toString().trim();
    }

    private void onLoginFailed() {
        LoginContract.RequiredViewOps view = mView.get();
        if (view != null) {
            view.onLoginFailed();
        }
    }

    /**
     * Opens the main screen for the logged-in user and closes the login screen.
     */
    private void openMain(Constants.LoginType loginType, User user) {
        // The login type is saved in settings as well as put in the intent, so it can be read
        // without this intent.
        SettingsHandler.setStringConfig(mActivity, "LOGIN_TYPE", loginType.toString());
        Intent intent = new Intent(mActivity, MainActivity.class);
        intent.putExtra("USER", user);
        intent.putExtra("LOGIN_TYPE", loginType.toString());
        // Both notification extras stay null when the login screen was not opened from a
        // notification, and MainActivity then shows no dialog.
        intent.putExtra("NOTIFICATION_TITLE", mActivity.getIntent().getStringExtra("NOTIFICATION_TITLE"));
        intent.putExtra("NOTIFICATION_MESSAGE", mActivity.getIntent().getStringExtra("NOTIFICATION_MESSAGE"));
        mActivity.startActivity(intent);
        // Finishing takes the login screen off the back stack, so Back from the main screen does
        // not return here.
        mActivity.finish();
    }

    /**
     * Builds the callback shared by the guest, Google and new-profile logins: success opens the
     * main screen with the given type and user, and any error is logged and shown as a failed
     * login.
     */
    private LoginContract.OnDataLoaded<Void> openMainWhenDone(final Constants.LoginType loginType, final User user) {
        return new LoginContract.OnDataLoaded<Void>() {
            @Override
            public void onSuccess(Void object) {
                openMain(loginType, user);
            }

            @Override
            public void onError(Throwable e) {
                Timber.w(e);
                onLoginFailed();
            }
        };
    }

    @Override
    public void onLoginUsingEmail(final String email, String password) {
        mModel.onLoginUsingEmail(email, password, new LoginContract.OnDataLoaded<Boolean>() {
            @Override
            public void onSuccess(Boolean loggedIn) {
                // false means the API refused the credentials rather than that the request failed,
                // but both cases show the same failure message.
                if (loggedIn) {
                    User user = new User();
                    user.setEmail(email);
                    openMain(Constants.LoginType.EMAIL, user);
                } else {
                    onLoginFailed();
                }
            }

            @Override
            public void onError(Throwable e) {
                Timber.w(e);
                onLoginFailed();
            }
        });
    }

    @Override
    public void onLoginUsingGuest() {
        // A guest has no user, so MainActivity receives a null USER extra.
        mModel.onLoginUsingGuest(openMainWhenDone(Constants.LoginType.GUEST, null));
    }

    @Override
    public void onLoginUsingGoogle() {
        // Passes this presenter as the listener; the result comes back through onSignInSuccess or
        // onSignInFailed after LoginActivity hands its activity result to LoginHandler.
        LoginHandler.getInstance(mActivity).signInUsingGoogle(mActivity, this);
    }

    @Override
    public void onSignInSuccess(Constants.LoginType loginType, User user) {
        // The Google id is sent as the social token whatever the loginType is, and the signed-in
        // user is then passed on to MainActivity.
        mModel.onLoginUsingSocialMedia(loginType, user.getGoogleId(), openMainWhenDone(loginType, user));
    }

    @Override
    public void onSignInFailed(Constants.LoginType loginType, String response) {
        onLoginFailed();
    }

    /**
     * Creates a profile with the e-mail and password typed into the form, and logs in with it.
     */
    @Override
    public void onLoginByNewProfile() {
        User user = new User();
        user.setEmail(field(R.id.login_email));
        mModel.onCreateProfile(user.getEmail(), field(R.id.login_password),
                openMainWhenDone(Constants.LoginType.EMAIL, user));
    }

    /**
     * Asks the venue API to reset the password of the e-mail typed into the form.
     */
    @Override
    public void onForgotPassword() {
        mModel.onForgotPassword(field(R.id.login_email), new LoginContract.OnDataLoaded<Void>() {
            @Override
            public void onSuccess(Void object) {
                Toast.makeText(mActivity, R.string.login_password_reset_sent, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(mActivity, R.string.login_password_reset_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows the club's terms, fetched when the club was chosen.
     */
    @Override
    public void onShowTerms() {
        WebContentContainer container = WebContentService.getWebContent(mActivity);
        // Without cached web content or terms, a fixed title and a missing-terms message are shown
        // instead.
        WebContent terms = container != null ? container.getTerms() : null;
        new AlertDialog.Builder(mActivity)
                .setTitle(terms != null ? terms.getTitle() : mActivity.getString(R.string.login_terms))
                .setMessage(terms != null ? Html.fromHtml(terms.getContent(), Html.FROM_HTML_MODE_COMPACT)
                        : mActivity.getString(R.string.login_terms_missing))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onGetAddressConfiguration() {
        mModel.getAddressConfigurations(new LoginContract.OnDataLoaded<List<AddressConfiguration>>() {
            @Override
            public void onSuccess(List<AddressConfiguration> addressConfigurations) {
                // The list is stored before the view is told, because onConfReady leads straight
                // to startGeoFencingIfAllowed, which reads this list.
                mAddressConfigurations = addressConfigurations;
                LoginContract.RequiredViewOps view = mView.get();
                if (view != null) {
                    view.onConfReady();
                }
            }

            @Override
            public void onError(Throwable e) {
                // A failure is only logged and the view is not told, so no proximity alerts are
                // set.
                Timber.w(e);
            }
        });
    }

    @Override
    public List<AddressConfiguration> getAddressConfigurations() {
        return mAddressConfigurations;
    }

    /**
     * With the location permission granted, registers a proximity alert around each of the club's
     * addresses; it fires GEOFENCE_ACTION on entering and leaving (mutable, so the system can add whether the device entered).
     */
    @Override
    public void startGeoFencingIfAllowed() {
        // Without fine location permission the method returns quietly; it never asks for the
        // permission.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < mAddressConfigurations.size(); i++) {
            AddressConfiguration address = mAddressConfigurations.get(i);
            Intent intent = new Intent(GEOFENCE_ACTION).setPackage(mActivity.getPackageName())
                    .putExtra("ADDRESS_NAME", address.getName());
            // The loop index serves as the request code, because PendingIntents that differ only
            // in their extras count as equal; with one shared code, every address would get the
            // same PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, i, intent, PendingIntent.FLAG_MUTABLE);
            // An expiration of -1 keeps the alert until it is removed; the radius is taken from
            // the address configuration, in metres as addProximityAlert expects.
            locationManager.addProximityAlert(address.getLatitude(), address.getLongitude(), address.getRadius(), -1, pendingIntent);
        }
    }
}
