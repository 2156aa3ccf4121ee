/*
 * Static helpers that read and write strings and booleans in one private SharedPreferences file
 * named venue_settings, opened through the given context on every call.
 */
package dk.oblarel.venue.handlers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value settings of the app in its own SharedPreferences file.
 */
public class SettingsHandler {
    private static final String PREFERENCES = "venue_settings";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getStringConfig(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void setStringConfig(Context context, String key, String value) {
        // commit writes synchronously and blocks the calling thread until the disk write ends; its
        // success result is ignored.
        preferences(context).edit().putString(key, value).commit();
    }

    public static boolean getBooleanConfig(Context context, String key) {
        // A missing key reads as false.
        return preferences(context).getBoolean(key, false);
    }

    public static void setBooleanConfig(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).commit();
    }
}
