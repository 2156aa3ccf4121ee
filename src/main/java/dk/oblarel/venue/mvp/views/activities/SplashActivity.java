package dk.oblarel.venue.mvp.views.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import dk.oblarel.venue.handlers.SettingsHandler;
import dk.oblarel.venue.mvp.clubselector.ClubSelectorActivity;

/**
 * The launcher, also opened by a tap on a push notification. Opens the club selector, handing on
 * the notification's title and body, and notes in "NOTIFICATION_OPENED" whether a notification
 * opened the app.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("NOTIFICATION_TITLE");
        String body = getIntent().getStringExtra("NOTIFICATION_BODY");
        SettingsHandler.setBooleanConfig(this, "NOTIFICATION_OPENED", title != null || body != null);

        Intent intent = new Intent(this, ClubSelectorActivity.class);
        intent.putExtra("NOTIFICATION_TITLE", title);
        intent.putExtra("NOTIFICATION_BODY", body);
        startActivity(intent);
        finish();
    }
}
