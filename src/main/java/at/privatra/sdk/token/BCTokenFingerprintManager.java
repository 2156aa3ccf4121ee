/*
 * Keeps a byte array encrypted under an AES/CBC key in the Android keystore and returns it after a
 * fingerprint or biometric check. saveEncrypted encrypts the data with a freshly set-up cipher. It
 * stores the IV and ciphertext in TokenStorage and marks the feature active. decryptStoredData
 * reads both back and decrypts them. Each authenticate method starts a FingerprintManager or
 * BiometricPrompt session; on success it passes the result of decryptStoredData to the caller's
 * FingerprintCallback. The fields cipher, callback, cancelled, cancellationSignal and
 * biometricPrompt are shared by these sessions and cancelPendingAuthentication, so one field set
 * tracks a single session at a time.
 */
package at.privatra.sdk.token;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

class BCTokenFingerprintManager {
    /**
     * Receives a session's outcome: onAuthenticated gets the decrypted bytes, or null if nothing
     * was stored or decryption failed; onError gets an ending error not caused by cancellation;
     * onFailed gets either null for a rejected finger or a help text from the sensor.
     */
    public interface FingerprintCallback {
        void onAuthenticated(byte[] decryptedData);
        void onError(BCTokenFingerprintException exception);
        void onFailed(String errorMessage);
    }

    private KeyStore keyStore;
    private Cipher cipher;
    private CancellationSignal cancellationSignal;
    private TokenStorage storage;
    private Context context;
    /**
     * Set by cancelPendingAuthentication or by the negative button, so the error the platform then
     * reports for that cancellation is not forwarded to the callback; reset to false whenever a
     * session starts.
     */
    private boolean cancelled;
    private FingerprintCallback callback;
    private BiometricPrompt biometricPrompt;
    /**
     * Static, so all instances share one background thread; BiometricPrompt callbacks, and the
     * FingerprintCallback methods they call, run on it.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    protected BCTokenFingerprintManager(Context context, TokenStorage storage) throws BCTokenFingerprintException {
        this.context = context;
        this.storage = storage;

        // If the device cannot authenticate, keyStore and cipher stay null. Failures inside are
        // swallowed, and a null cipher makes both authenticate methods return without starting a
        // session.
        if (canUseFingerprint()) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                createKeyIfAbsent();
                // Encrypt mode needs no stored IV, so this works before anything has been saved;
                // this cipher is the one wrapped in each session's CryptoObject.
                initCipher(Cipher.ENCRYPT_MODE);
            } catch (Exception e) {
                // fingerprint unlock simply stays unavailable
            }
        }
    }

    /**
     * Replaces the cipher field with a new instance bound to the keystore key; in decrypt mode the
     * IV written by saveEncrypted must already be in storage. Returns false only when the key was
     * permanently invalidated, leaving the new cipher uninitialised; any other failure throws
     * RuntimeException.
     */
    private boolean initCipher(int mode) {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" +
                    KeyProperties.BLOCK_MODE_CBC + "/" +
                    KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        try {
            // The AndroidKeyStore must be loaded, with a null parameter, before getKey can read
            // from it.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("at.privatra.sdk.token.BC_TOKEN_FINGERPRINT", null);
            if (mode == Cipher.DECRYPT_MODE) {
                IvParameterSpec spec = new IvParameterSpec(storage.getFingerprintIv());
                cipher.init(Cipher.DECRYPT_MODE, key, spec);
            } else {
                // Without an IV the keystore picks a random one, which saveEncrypted reads with
                // getIV and stores next to the ciphertext.
                cipher.init(Cipher.ENCRYPT_MODE, key);
            }
            return true;
        } catch (KeyStoreException
                | CertificateException
                | UnrecoverableKeyException
                | IOException
                | NoSuchAlgorithmException
                | InvalidKeyException
                | InvalidAlgorithmParameterException e) {
            // KeyPermanentlyInvalidatedException is a subclass of InvalidKeyException, so it is
            // caught here and falls through to return false.
            if (!(e instanceof KeyPermanentlyInvalidatedException)) {
                throw new RuntimeException("Failed to init Cipher", e);
            }
        }

        return false;
    }

    /**
     * Generates the AES key only when the alias has none, so ciphertext saved earlier stays
     * decryptable by later instances. The key is limited to CBC with PKCS7 padding and is created
     * without requiring user authentication for its use.
     */
    private void createKeyIfAbsent() {
        try {
            keyStore.load(null);
            if (keyStore.getKey("at.privatra.sdk.token.BC_TOKEN_FINGERPRINT", null) == null) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder(
                        "at.privatra.sdk.token.BC_TOKEN_FINGERPRINT",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(false)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                keyGenerator.generateKey();
            }
        } catch (NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | NoSuchProviderException
                | CertificateException
                | IOException
                | KeyStoreException
                | UnrecoverableKeyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when the feature is inactive, the device cannot authenticate, nothing was
     * stored, or decryption throws; the exception is only logged. Switching to decrypt mode
     * replaces the cipher field, so decryption uses a new cipher rather than the one given to the
     * session.
     */
    private byte[] decryptStoredData() {
        if (!storage.isFingerprintActive() || !canUseFingerprint()) {
            return null;
        }
        byte[] pin = storage.getFingerprint();
        byte[] data = null;
        if (pin != null) {
            try {
                initCipher(Cipher.DECRYPT_MODE);
                data = cipher.doFinal(pin);
            }
            catch (Exception e) {
                Log.e("BCTokenFingerprint", "Failed to encrypt the data with the generated key." + e.getMessage());
            }
        }
        return data;
    }

    protected boolean isFingerprintEnabled() {
        return storage.isFingerprintActive();
    }

    /**
     * True only on API 23 or later, and only when BiometricManager reports that enrolled
     * biometrics can be used.
     */
    protected boolean canUseFingerprint() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Setting cancelled before cancelling means the error callback that follows is swallowed. Both
     * handles are nulled, so a second call does nothing.
     */
    protected void cancelPendingAuthentication() {
        if (cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        if (biometricPrompt != null) {
            cancelled = true;
            biometricPrompt.cancelAuthentication();
            biometricPrompt = null;
        }
    }

    protected void authenticateWithFingerprint(FingerprintCallback callback) {
        if (!storage.isFingerprintActive() || !canUseFingerprint() || cipher == null) {
            return;
        }
        // A new signal for each session, so a later cancel targets only this one.
        cancellationSignal = new CancellationSignal();
        cancelled = false;
        this.callback = callback;

        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        manager.authenticate(new FingerprintManager.CryptoObject(cipher), cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // The session has ended, so the signal is cleared and a later cancel does not
                // touch it.
                cancellationSignal = null;
                if (!cancelled) {
                    FingerprintCallback current = BCTokenFingerprintManager.this.callback;
                    if (current != null) {
                        current.onError(new BCTokenFingerprintException(errorCode, errString.toString()));
                    }
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger was read but not recognised, and the session keeps running;
                // onFailed(null) tells this apart from a help message.
                FingerprintCallback current = BCTokenFingerprintManager.this.callback;
                if (current != null) {
                    current.onFailed(null);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                FingerprintCallback current = BCTokenFingerprintManager.this.callback;
                if (current != null) {
                    current.onFailed(helpString.toString());
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                cancellationSignal = null;
                FingerprintCallback current = BCTokenFingerprintManager.this.callback;
                if (current != null) {
                    // Decryption runs only after the sensor accepted the finger. For example, 4
                    // stored plaintext bytes give 16 bytes of ciphertext, which decrypt back to
                    // those 4 bytes, or to null on failure.
                    current.onAuthenticated(decryptStoredData());
                }
            }
        }, null);
    }

    protected void authenticateWithBiometric(FragmentActivity activity, BCBiometricPromptInfo promptInfo, FingerprintCallback callback) {
        if (!storage.isFingerprintActive() || !canUseFingerprint() || cipher == null)
            return;
        cancelled = false;
        this.callback = callback;

        // Displays the "log in" prompt.
        BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder();
        promptBuilder.setTitle(promptInfo.getTitle());
        promptBuilder.setSubtitle(promptInfo.getSubTitle());
        promptBuilder.setDescription(promptInfo.getDescription());
        promptBuilder.setNegativeButtonText(promptInfo.getNegativeButtonText());
        // Lets a passive biometric such as face finish without an extra confirmation tap.
        promptBuilder.setConfirmationRequired(false);
        BiometricPrompt.PromptInfo bioPromptInfo = promptBuilder.build();

        biometricPrompt = new BiometricPrompt( activity, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode,
                                                      CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        // The negative button ends the prompt with an error. Marking it cancelled
                        // keeps that error from reaching onError, so a user dismissal is not
                        // reported as a failure.
                        if(errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                            if(biometricPrompt != null) {
                                cancelled = true;
                                biometricPrompt.cancelAuthentication();
                            }
                        }
                        biometricPrompt = null;
                        if (!cancelled) {
                            FingerprintCallback current = BCTokenFingerprintManager.this.callback;
                            if (current != null) {
                                current.onError(new BCTokenFingerprintException(errorCode, errString.toString()));
                            }
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        biometricPrompt = null;
                        FingerprintCallback current = BCTokenFingerprintManager.this.callback;
                        if (current != null) {
                            current.onAuthenticated(decryptStoredData());
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        FingerprintCallback current = BCTokenFingerprintManager.this.callback;
                        if (current != null) {
                            current.onFailed(null);
                        }
                    }
                });
        biometricPrompt.authenticate(bioPromptInfo, new BiometricPrompt.CryptoObject(cipher));
    }

    /**
     * Cancels any running session first, so its callbacks cannot deliver data after storage is
     * cleared; always returns true.
     */
    protected boolean deactivate() {
        cancelPendingAuthentication();
        storage.clearFingerprint();
        return true;
    }

    /**
     * Does nothing when the device cannot authenticate, leaving earlier stored data and the active
     * flag unchanged.
     */
    protected void saveEncrypted(byte[] data) {
        if (canUseFingerprint()) {
            byte[] encodedData = null;
            try {
                initCipher(Cipher.ENCRYPT_MODE);
                // The new IV is stored before encrypting. With AES/CBC/PKCS7, a 4-byte input
                // becomes 16 bytes of ciphertext and a 16-byte input becomes 32.
                storage.putFingerprintIv(cipher.getIV());
                encodedData = cipher.doFinal(data);
            }
            catch (Exception e) {
                Log.e("BCTokenFingerprint", "Failed to encrypt the data with the generated key." + e.getMessage());
            }
            if (encodedData != null) {
                storage.putFingerprint(encodedData);
                storage.setFingerprintActive(true);
            } else {
                // On failure the feature is switched off through deactivate, which cancels a
                // pending session and clears the stored fingerprint data, since the IV may already
                // have been replaced.
                deactivate();
            }
        }
    }
}
