/*
 * Signs the user in with Google through a GoogleApiClient, and on logout clears account-related
 * state across the app. The constructor builds and connects the client. signInUsingGoogle launches
 * the Google sign-in activity with request code GOOGLE_SIGNIN. The hosting activity must forward
 * its onActivityResult here so the result can become a User, which is handed to the registered
 * OnSignInListener. A successful login stores its type under the LOGIN_TYPE setting. logout clears
 * the Google default account when the client is connected, unsubscribes from push, wipes local
 * data and tokens, then selects the logged-out club.
 */
package dk.oblarel.venue.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import dk.oblarel.venue.generel.Constants;
import dk.oblarel.venue.models.datamodels.User;
import dk.oblarel.venue.services.PushNotificationHelper;
import dk.oblarel.venue.services.configuration.ClubConfigurationService;

import timber.log.Timber;

public class LoginHandler implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code passed to startActivityForResult; onActivityResult ignores any result whose
     * code differs.
     */
    public static final int GOOGLE_SIGNIN = 9001;
    /**
     * Shared by getInstance only; the public constructor can still create separate handlers, each
     * with its own connected client.
     */
    private static LoginHandler instance;
    private Constants.LoginType mLoginType;
    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    private OnSignInListener mOnSignInListener;


    public LoginHandler(Context context) {
        mContext = context;
        initialize();
    }

    /**
     * The context from the first call is kept for the handler's lifetime; contexts passed on later
     * calls are ignored.
     */
    public static LoginHandler getInstance(Context context) {
        if (instance == null) {
            instance = new LoginHandler(context);
        }
        return instance;
    }

    public void setOnSignInListener(OnSignInListener onSignInListener) {
        mOnSignInListener = onSignInListener;
    }

    /**
     * Always called from the constructor, so the previous client, if any, is disconnected before
     * the new one replaces it.
     */
    private void initialize() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso =
                new GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();

        // Build GoogleAPIClient with the Google Sign-In API and the above options.
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Connected here, so logout can clear the default account.
        mGoogleApiClient.connect();
    }

    public boolean autoLogin(Activity activity, OnSignInListener onSignInListener) {

        // LOGIN_TYPE holds the enum name that onSignInSuccess writes, for example "GOOGLE" after a
        // Google login; null means none has been stored.
        String type = SettingsHandler.getStringConfig(activity, "LOGIN_TYPE", null);
        if (type!=null) {

            if (type.equals(Constants.LoginType.EMAIL.toString())) {

            }
        }

        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results for GOOGLE_SIGNIN are handled. A cancelled or failed sign-in is reported to
        // the listener as failed. Only signInUsingGoogle asks for this result, so it is always a
        // Google login, also when a recreated process has a new handler.
        if (requestCode == GOOGLE_SIGNIN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                // Signed in successfully, build the user from the Google account.
                GoogleSignInAccount account = result.getSignInAccount();
                User user = new User();
                user.setGoogleId(account.getId());
                user.setDisplayname(account.getDisplayName());
                user.setFirstname(account.getGivenName());
                user.setLastname(account.getFamilyName());
                user.setEmail(account.getEmail());
                // The photo URL can be null, in which case the avatar stays null instead of
                // causing a NullPointerException on toString.
                user.setAvatar(account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : null);
                Timber.d("isSuccess: " + result.getSignInAccount().getId());
                // Goes through onSignInSuccess so LOGIN_TYPE is persisted before the listener
                // runs.
                onSignInSuccess(Constants.LoginType.GOOGLE, user);
            } else if (mOnSignInListener != null) {
                // Reports straight to the listener, so unlike onSignInFailed this path does not
                // log out or clear local data; the status is sent as its string form.
                mOnSignInListener.onSignInFailed(Constants.LoginType.GOOGLE, String.valueOf(result.getStatus()));
            }
        }
    }

    /**
     * Sets the listener and mLoginType before launching the intent; onActivityResult reports to
     * that listener. This call replaces any listener set earlier.
     */
    public void signInUsingGoogle(Activity activity, OnSignInListener onSignInCompletedListener) {
        mOnSignInListener = onSignInCompletedListener;
        mLoginType = Constants.LoginType.GOOGLE;
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        activity.startActivityForResult(signInIntent, GOOGLE_SIGNIN);
    }

    private void onSignInSuccess(Constants.LoginType loginType, User user) {
        // Written before the callback so a listener that reads LOGIN_TYPE already sees the new
        // value.
        SettingsHandler.setStringConfig(mContext, "LOGIN_TYPE", loginType.toString());
        if (mOnSignInListener != null) {
            mOnSignInListener.onSignInSuccess(loginType, user);
        }
    }


    private void onSignInFailed(Constants.LoginType loginType, String error) {
        // Logging out first clears tokens, cache and the selected club before the listener learns
        // of the failure.
        logout();
        if (mOnSignInListener != null) {
            mOnSignInListener.onSignInFailed(loginType, error);
        }
    }

    public void logout() {
        if (mGoogleApiClient != null) {
            // clearDefaultAccountAndReconnect needs a connected client; when the client is not
            // connected, the Google account is left as is but the local cleanup below still runs.
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.clearDefaultAccountAndReconnect();
            }
        }
        PushNotificationHelper.unsubscribe(mContext);
        clearAllData();
        // Switches the app to the club id used while logged out, so no member club stays selected.
        ClubConfigurationService.Companion.setSelectedClub(mContext, ClubConfigurationService.LOGGED_OUT_SELECTED_CLUB_VENUE_ID);
    }

    /**
     * Clears messages, the basket and the Cache directory, and sets both the REST authorization
     * token and the JWT token to null, so later requests carry no credentials.
     */
    public void clearAllData() {
        MessagesHandler.getInstance(mContext).clearAll();
        BasketHandler.getInstance().clear();
        StorageHandler.getInstance(mContext).deleteDirectory("Cache");
        VenueRestHandler.getInstance(mContext).setmAuthorizationToken(null);
        TokenHandler.Companion.instance(mContext).setJwtToken(null);
    }

    /**
     * The connection callbacks only log; sign-in does not wait for onConnected before building its
     * intent.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Timber.d("mGoogleApiClient.onConnected");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Timber.d("mGoogleApiClient.onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Timber.d("mGoogleApiClient.onConnectionFailed");
    }

    public interface OnSignInListener {

        void onSignInSuccess(Constants.LoginType loginType, User user);

        void onSignInFailed(Constants.LoginType loginType, String response);

    }
}
