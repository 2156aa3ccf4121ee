/*
 * Hosts the login form and forwards each button to LoginPresenter, which reports back through
 * onLoginFailed and onConfReady. onCreate ends by requesting the club's address configurations;
 * when they arrive, onConfReady is called and starts geofencing.
 */
package dk.oblarel.venue.mvp.views.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import dk.oblarel.venue.R;
import dk.oblarel.venue.handlers.LoginHandler;
import dk.oblarel.venue.models.venueapi.config.ClubConfiguration;
import dk.oblarel.venue.mvp.contracts.LoginContract;
import dk.oblarel.venue.mvp.presenters.LoginPresenter;
import dk.oblarel.venue.services.configuration.ClubConfigurationService;

/**
 * The login screen: e-mail and password, Google, guest, a new profile, a forgotten password and
 * the terms.
 */
public class LoginActivity extends AppCompatActivity implements LoginContract.RequiredViewOps {
    private LoginContract.PresenterOps mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The presenter is created before the click listeners that call it, and on creation it
        // registers itself with LoginHandler for Google results.
        mPresenter = new LoginPresenter(this, this);

        ClubConfiguration club = ClubConfigurationService.getSelectedClub(this);
        if (club != null) {
            // Without a selected club the default title stays.
            setTitle(club.getName());
        }

        final EditText email = findViewById(R.id.login_email);
        final EditText password = findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(v -> {
            // Hides the message from an earlier failure, so a new attempt starts clean;
            // onLoginFailed shows it again if this attempt fails too.
            findViewById(R.id.login_failed).setVisibility(View.GONE);
            // The e-mail is trimmed, but the password is sent exactly as typed.
            mPresenter.onLoginUsingEmail(email.getText().toString().trim(), password.getText().toString());
        });
        findViewById(R.id.login_google_button).setOnClickListener(v -> mPresenter.onLoginUsingGoogle());
        findViewById(R.id.login_guest_button).setOnClickListener(v -> mPresenter.onLoginUsingGuest());
        findViewById(R.id.login_new_profile_button).setOnClickListener(v -> mPresenter.onLoginByNewProfile());
        findViewById(R.id.login_forgot_password_button).setOnClickListener(v -> mPresenter.onForgotPassword());
        findViewById(R.id.login_terms_button).setOnClickListener(v -> mPresenter.onShowTerms());

        mPresenter.onGetAddressConfiguration();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to LoginHandler, so a Google sign-in result can reach the presenter's
        // onSignInSuccess or onSignInFailed.
        LoginHandler.getInstance(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLoginFailed() {
        findViewById(R.id.login_failed).setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfReady() {
        // This is called only after the presenter has stored the address list that the alerts
        // need.
        mPresenter.startGeoFencingIfAllowed();
    }
}
