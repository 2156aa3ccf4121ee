/*
 * Binds two switches to boolean entries in the default shared preferences, one for sounds and one
 * for vibrations, starting each switch from the stored value and writing it back on every toggle.
 */
package dk.oblarel.venue.mvp.views.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import dk.oblarel.venue.R;

/**
 * Whether push notifications play a sound and vibrate; both are on until turned off.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        bind(findViewById(R.id.settings_sounds_switch), getString(R.string.shared_allow_sounds));
        bind(findViewById(R.id.settings_vibrations_switch), getString(R.string.shared_allow_vibrations));
    }

    private void bind(SwitchCompat settingSwitch, final String key) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default of true applies only while the key has no stored value. The switch is set
        // before its listener is attached, so this first value is not written back.
        settingSwitch.setChecked(preferences.getBoolean(key, true));
        settingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply saves asynchronously, so the click does not wait for the write.
                preferences.edit().putBoolean(key, isChecked).apply();
            }
        });
    }
}
