package dk.oblarel.venue.mvp.views.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Placeholder until the main screen lands (venue-screens owns this file).
 */
public class MainActivity extends AppCompatActivity {
}
