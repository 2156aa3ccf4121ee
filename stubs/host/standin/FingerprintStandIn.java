package standin;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * Stand-in for the device's fingerprint hardware, through Robolectric's shadows: {@link #enroll}
 * gives the device a sensor with one enrolled finger, {@link #touch} is a recognized finger on it.
 * Installed by the tests and the start; app code never uses it.
 */
public final class FingerprintStandIn {

    private FingerprintStandIn() {
    }

    public static void enroll(Context context) {
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        ShadowBiometricManager biometrics = Shadow.extract(context.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
    }

    public static void touch(Context context) {
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fingerprints.authenticationSucceeds();
    }
}
