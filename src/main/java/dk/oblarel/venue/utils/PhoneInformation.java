/*
 * Reports the app version, OS release and device model as strings through a lazily created shared
 * instance. The first context passed to getInstance is the one kept. The version name is cached in
 * a static field after the first lookup, while the OS and model strings are read from Build on
 * each call.
 */
package dk.oblarel.venue.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import dk.oblarel.venue.generel.VenueApplication;

/**
 * Class for gathering information about the device and operating system
 */
public class PhoneInformation {
    private static String mSerialNumber;
    private static String mPhoneNumber;
    private static String mUniquePseudoId;
    private static String mVersionName;
    TelephonyManager mTelephonyManager;
    private static PhoneInformation instance = null;
    private Context mContext;

    // region Constructors

    public PhoneInformation(Context context) {
        mContext = context;
        // The telephony manager comes from the application instance, not from the context passed
        // in.
        mTelephonyManager = (TelephonyManager) VenueApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

    }

    /**
     * Synchronized so concurrent first calls create only one instance; contexts passed on later
     * calls are ignored.
     */
    public static synchronized PhoneInformation getInstance(Context context) {
        if (instance == null) {
            instance = new PhoneInformation(context);
        }

        return instance;
    }
    // endregion

    // region Public methods
    public String getAppVersion() {
        // The cache is static, so it is shared by all instances; a failed lookup caches "N/A" and
        // is not retried.
        if (mVersionName == null) {
            try {
                mVersionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ex) {
                mVersionName = "N/A";
            }
        }
        return mVersionName;
    }

    public String getOSVersion() {
        // Produces text like "Android <release> (<model>)".
        return "Android " + android.os.Build.VERSION.RELEASE + " (" + Build.MODEL + ")";
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }
    // endregion
}
