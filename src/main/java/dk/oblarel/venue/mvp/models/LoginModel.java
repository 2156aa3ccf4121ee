/*
 * Wraps the login calls of ServiceHandler for the login presenter and turns each API callback into
 * a LoginContract.OnDataLoaded result. Every call that returns a Token (e-mail, social, guest or
 * new profile) saves it through storeToken before it reports success, so the token is in place
 * when the presenter opens the main screen. Address configurations and password resets pass
 * straight through and never touch the token.
 */
package dk.oblarel.venue.mvp.models;

import android.content.Context;

import dk.oblarel.venue.generel.Constants;
import dk.oblarel.venue.handlers.ServiceHandler;
import dk.oblarel.venue.handlers.TokenHandler;
import dk.oblarel.venue.handlers.VenueRestHandler;
import dk.oblarel.venue.models.rest.OnGetResponseCallback;
import dk.oblarel.venue.models.venueapi.AddressConfiguration;
import dk.oblarel.venue.models.venueapi.Token;
import dk.oblarel.venue.mvp.contracts.LoginContract;

import java.util.List;

import retrofit2.HttpException;

/**
 * Logs in against the venue API. A login stores the JWT it gets in TokenHandler and hands it to
 * VenueRestHandler for the calls that follow.
 */
public class LoginModel implements LoginContract.ModelOps {
    private final Context mContext;
    private final ServiceHandler mServiceHandler;

    public LoginModel(Context context) {
        // Holds the application context, so the model keeps no Activity alive while requests are
        // in flight.
        mContext = context.getApplicationContext();
        mServiceHandler = ServiceHandler.getInstance(mContext);
    }

    /**
     * Answers true when logged in, false when the venue API refuses the e-mail and password.
     */
    @Override
    public void onLoginUsingEmail(String email, String password, final LoginContract.OnDataLoaded<Boolean> resultComplete) {
        mServiceHandler.loginUsingEmail(email, password, new OnGetResponseCallback<Token>() {
            @Override
            public void onSuccess(Token token) {
                storeToken(token);
                resultComplete.onSuccess(true);
            }

            @Override
            public void onError(Throwable error) {
                // Only an HTTP 401 becomes onSuccess(false), which lets the presenter tell refused
                // credentials apart; a 500 or a network failure goes to onError instead.
                if (error instanceof HttpException && ((HttpException) error).code() == 401) {
                    resultComplete.onSuccess(false);
                } else {
                    resultComplete.onError(error);
                }
            }
        });
    }

    @Override
    public void getAddressConfigurations(final LoginContract.OnDataLoaded<List<AddressConfiguration>> resultComplete) {
        mServiceHandler.getAddressConfigurations(new OnGetResponseCallback<List<AddressConfiguration>>() {
            @Override
            public void onSuccess(List<AddressConfiguration> data) {
                resultComplete.onSuccess(data);
            }

            @Override
            public void onError(Throwable error) {
                resultComplete.onError(error);
            }
        });
    }

    @Override
    public void onLoginUsingSocialMedia(Constants.LoginType loginType, String socialToken, LoginContract.OnDataLoaded<Void> resultComplete) {
        // The social token is exchanged for a venue JWT through the shared token callback.
        mServiceHandler.loginUsingSocialMedia(loginType, socialToken, tokenCallback(resultComplete));
    }

    public void onLoginUsingGuest(LoginContract.OnDataLoaded<Void> resultComplete) {
        mServiceHandler.loginAsGuest(tokenCallback(resultComplete));
    }

    public void onCreateProfile(String email, String password, LoginContract.OnDataLoaded<Void> resultComplete) {
        mServiceHandler.createProfile(email, password, tokenCallback(resultComplete));
    }

    public void onForgotPassword(String email, final LoginContract.OnDataLoaded<Void> resultComplete) {
        // A reset carries no payload, so success is reported as null.
        mServiceHandler.resetPassword(email, new OnGetResponseCallback<Void>() {
            @Override
            public void onSuccess(Void object) {
                resultComplete.onSuccess(null);
            }

            @Override
            public void onError(Throwable error) {
                resultComplete.onError(error);
            }
        });
    }

    /**
     * Shared by the social, guest and new-profile logins, which differ only in the request they
     * make. On success it stores the token and then reports Void; on error it forwards the error
     * without storing anything.
     */
    private OnGetResponseCallback<Token> tokenCallback(final LoginContract.OnDataLoaded<Void> resultComplete) {
        return new OnGetResponseCallback<Token>() {
            @Override
            public void onSuccess(Token token) {
                storeToken(token);
                resultComplete.onSuccess(null);
            }

            @Override
            public void onError(Throwable error) {
                resultComplete.onError(error);
            }
        };
    }

    /**
     * TokenHandler receives the whole Token, while VenueRestHandler gets only the string from
     * getToken().
     */
    private void storeToken(Token token) {
        TokenHandler.Companion.instance(mContext).setJwtToken(token);
        VenueRestHandler.getInstance(mContext).setmAuthorizationToken(token.getToken());
    }
}
