/*
 * Keeps the running Application in a static field for global access and plants a Timber debug tree
 * unless a tree is already planted.
 */
package dk.oblarel.venue.generel;

import android.app.Application;

import timber.log.Timber;

public class VenueApplication extends Application {
    private static VenueApplication instance;

    /**
     * Null until onCreate has run.
     */
    public static VenueApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
    }
}
