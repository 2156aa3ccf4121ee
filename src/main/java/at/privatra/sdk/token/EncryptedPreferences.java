/*
 * Stores each value as Base64 text in one SharedPreferences file, encrypted with an AES data key
 * that dataKey unwraps with the SdkConfig private key, or creates and wraps with its public key on
 * the first write. Plain accessors call read and write with no secret. Secure accessors add an
 * inner AES layer keyed by the SHA-256 of the secret and mark the stored text with the "s:"
 * prefix, which read, clearSecret, changeSecret and migrateSecurity test to tell the two kinds
 * apart. The mode picks the ciphers and the name the data key is stored under, so migrateSecurity
 * switches the mode and rewrites every value.
 */
package at.privatra.sdk.token;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values are encrypted. Every value is encrypted with an AES data key,
 * which is stored wrapped by the keystore key pair of the SdkConfig, so nothing is readable
 * without that key. Secure values are first encrypted with a key derived from the secret (the
 * PIN) and carry a prefix, so they are readable only while the secret is known.
 */
class EncryptedPreferences {
    /**
     * Entry holding a fixed check value encrypted under the secret; validateSecret decrypts it to
     * decide whether a given secret is the right one.
     */
    private static final String KEY_SECRET = "KEY_SECRET";
    private static final String SECURE_PREFIX = "s:";
    private static final byte[] SECRET_CHECK = "valid".getBytes(StandardCharsets.UTF_8);

    private final SharedPreferences preferences;
    private final SdkConfig sdkConfig;
    private final BCRandomMode randomMode;
    /**
     * Not final because migrateSecurity switches it; the mode also decides which KEY_DATA_ entry
     * and which cipher transformations every later call uses.
     */
    private BCSecurityMode mode;
    /**
     * Cached unwrapped data key, null until first needed; clearAll and migrateSecurity reset it so
     * the next access loads or creates the key for the current state.
     */
    private SecretKey dataKey;

    EncryptedPreferences(Context context, String name, SdkConfig sdkConfig, BCSecurityMode mode, BCRandomMode randomMode) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.sdkConfig = sdkConfig;
        this.mode = mode;
        this.randomMode = randomMode;
    }

    // MARK: plain values

    String getString(String key, String defValue) {
        // read gives null for a missing entry, a secure-marked entry or one that cannot be
        // decrypted, so each of these falls back to defValue.
        byte[] value = read(key, null);
        return value == null ? defValue : new String(value, StandardCharsets.UTF_8);
    }

    void putString(String key, String value) throws StorageException {
        write(key, value == null ? null : value.getBytes(StandardCharsets.UTF_8), null);
    }

    int getInt(String key, int defValue) {
        String value = getString(key, null);
        // Integer.parseInt throws NumberFormatException if the decrypted text under this key is
        // not a number.
        return value == null ? defValue : Integer.parseInt(value);
    }

    void putInt(String key, int value) throws StorageException {
        putString(key, Integer.toString(value));
    }

    boolean getBoolean(String key, boolean defValue) {
        String value = getString(key, null);
        // Boolean.parseBoolean yields false for any text other than "true", ignoring case.
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    void putBoolean(String key, boolean value) throws StorageException {
        putString(key, Boolean.toString(value));
    }

    byte[] getBytes(String key, byte[] defValue) {
        byte[] value = read(key, null);
        return value == null ? defValue : value;
    }

    void putBytes(String key, byte[] value) throws StorageException {
        write(key, value, null);
    }

    void remove(String key) {
        preferences.edit().remove(key).commit();
    }

    synchronized void clearAll() {
        // Clearing also removes the stored wrapped data key, so the cached key must be dropped
        // too; otherwise later writes would use a key that is no longer stored and could not be
        // unwrapped again.
        preferences.edit().clear().commit();
        dataKey = null;
    }

    // MARK: values bound to the secret

    byte[] getSecureBytes(byte[] secret, String key, byte[] defValue) {
        // A null secret returns defValue at once, because secure entries cannot be read without
        // one.
        byte[] value = secret == null ? null : read(key, secret);
        return value == null ? defValue : value;
    }

    void putSecureBytes(byte[] secret, String key, byte[] value) throws StorageException {
        // Unlike the reads, a null secret here throws StorageException rather than falling back.
        write(key, value, requireSecret(secret));
    }

    String getSecureString(byte[] secret, String key, String defValue) {
        byte[] value = getSecureBytes(secret, key, null);
        return value == null ? defValue : new String(value, StandardCharsets.UTF_8);
    }

    void putSecureString(byte[] secret, String key, String value) throws StorageException {
        putSecureBytes(secret, key, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    long getSecureLong(byte[] secret, String key, long defValue) {
        String value = getSecureString(secret, key, null);
        return value == null ? defValue : Long.parseLong(value);
    }

    void putSecureLong(byte[] secret, String key, long value) throws StorageException {
        putSecureString(secret, key, Long.toString(value));
    }

    boolean getSecureBoolean(byte[] secret, String key, boolean defValue) {
        String value = getSecureString(secret, key, null);
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    void putSecureBoolean(byte[] secret, String key, boolean value) throws StorageException {
        putSecureString(secret, key, Boolean.toString(value));
    }

    // MARK: the secret

    void setSecret(byte[] secret) throws StorageException {
        // Only the check entry is rewritten; values already bound to an earlier secret stay as
        // they are, which is what changeSecret handles.
        write(KEY_SECRET, SECRET_CHECK, requireSecret(secret));
    }

    /**
     * Throws unless the secret is the one last set.
     */
    void validateSecret(byte[] secret) throws StorageException {
        // With a wrong secret, decrypting either throws, which read turns into null, or yields
        // bytes other than the check value; both fail the comparison.
        if (secret == null || !Arrays.equals(SECRET_CHECK, read(KEY_SECRET, secret))) {
            throw new StorageException("Invalid secret.");
        }
    }

    /**
     * Forgets the secret together with every value bound to it.
     */
    void clearSecret() throws StorageException {
        SharedPreferences.Editor editor = preferences.edit();
        // The KEY_SECRET entry carries the prefix too, so it is removed with the other secure
        // values, and validateSecret then fails for every secret.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (isSecure(entry.getValue())) {
                editor.remove(entry.getKey());
            }
        }
        if (!editor.commit()) {
            throw new StorageException("Failed to clear the secret.");
        }
    }

    /**
     * Re-encrypts every value bound to the old secret with the new one; the keys given are plain
     * values and stay as they are.
     */
    synchronized void changeSecret(byte[] oldSecret, byte[] newSecret, String[] keys) throws StorageException {
        // Validating first means nothing is rewritten unless the old secret opens the check entry;
        // a null new secret is then rejected before any entry changes.
        validateSecret(oldSecret);
        requireSecret(newSecret);
        List<String> plainKeys = Arrays.asList(keys);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // KEY_SECRET itself is included, so the check value moves to the new secret in the
            // same loop. An entry that reads as null is removed, because write treats null as
            // removal. Each write commits on its own, so a StorageException partway through leaves
            // the earlier entries already under the new secret.
            if (isSecure(entry.getValue()) && !plainKeys.contains(entry.getKey())) {
                write(entry.getKey(), read(entry.getKey(), oldSecret), newSecret);
            }
        }
    }

    /**
     * Moves every value from the legacy cipher pair to the current one. The keys given are
     * plain values.
     */
    synchronized void migrateSecurity(byte[] secret, List<String> keys) throws StorageException {
        validateSecret(secret);
        // Taken before the mode changes, because afterwards dataKeyName names the new mode's
        // entry.
        String legacyDataKey = dataKeyName();
        Map<String, ?> entries = preferences.getAll();
        Map<String, byte[]> plain = new java.util.HashMap<>();
        Map<String, byte[]> secure = new java.util.HashMap<>();
        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            // Wrapped data keys are not values, so they are neither decrypted nor copied.
            if (entry.getKey().startsWith("KEY_DATA_")) {
                continue;
            }
            // A prefixed entry named in keys is read without a secret; read returns null when
            // prefix and secret disagree, so such an entry is left out of the rewrite.
            boolean isSecure = isSecure(entry.getValue()) && !keys.contains(entry.getKey());
            // Every value is decrypted with the old mode and the old cached key before anything is
            // written, since the writes need the new key.
            byte[] value = read(entry.getKey(), isSecure ? secret : null);
            if (value != null) {
                (isSecure ? secure : plain).put(entry.getKey(), value);
            }
        }
        // Switching the mode and dropping the cached key makes the next write create a fresh data
        // key and store it under the new mode's name.
        mode = BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING;
        dataKey = null;
        for (Map.Entry<String, byte[]> entry : plain.entrySet()) {
            write(entry.getKey(), entry.getValue(), null);
        }
        for (Map.Entry<String, byte[]> entry : secure.entrySet()) {
            write(entry.getKey(), entry.getValue(), secret);
        }
        remove(legacyDataKey);
    }

    // MARK: encryption

    private static byte[] requireSecret(byte[] secret) throws StorageException {
        if (secret == null) {
            throw new StorageException("No secret.");
        }
        return secret;
    }

    private static boolean isSecure(Object stored) {
        // Only String entries count. Plain entries never start with the prefix because Base64
        // output contains no colon.
        return stored instanceof String && ((String) stored).startsWith(SECURE_PREFIX);
    }

    private String dataKeyName() {
        return "KEY_DATA_" + mode.name();
    }

    /**
     * The AES data key, unwrapped with the keystore key; created and stored on the first write.
     */
    private synchronized SecretKey dataKey(boolean create) throws Exception {
        // Loaded once and then cached; the method is synchronized so two threads cannot each
        // create and store a different key.
        if (dataKey == null) {
            String wrapped = preferences.getString(dataKeyName(), null);
            Cipher rsa = Cipher.getInstance(mode.rsaTransformation);
            if (wrapped != null) {
                rsa.init(Cipher.DECRYPT_MODE, sdkConfig.getPrivateKey());
                dataKey = new SecretKeySpec(rsa.doFinal(Base64.decode(wrapped, Base64.NO_WRAP)), "AES");
            } else if (create) {
                // 32 random bytes make an AES-256 key; it is stored only in wrapped form, and the
                // unwrapped key is kept only in the field.
                byte[] key = new byte[32];
                new BCTokenSecurePRNG.LinuxPRNGSecureRandom(randomMode).engineNextBytes(key);
                rsa.init(Cipher.ENCRYPT_MODE, sdkConfig.getPublicKey());
                preferences.edit().putString(dataKeyName(), Base64.encodeToString(rsa.doFinal(key), Base64.NO_WRAP)).commit();
                dataKey = new SecretKeySpec(key, "AES");
            }
        }
        return dataKey;
    }

    private static SecretKey secretKey(byte[] secret) throws Exception {
        // The SHA-256 digest is always 32 bytes, so a secret of any length yields an AES-256 key,
        // and the same secret always yields the same key.
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES");
    }

    private byte[] encrypt(SecretKey key, byte[] value) throws Exception {
        Cipher cipher = Cipher.getInstance(mode.aesTransformation);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(value);
        byte[] iv = cipher.getIV();
        // A transformation that uses no IV returns null here and the ciphertext is stored alone;
        // otherwise the IV is placed in front of it.
        if (iv == null) {
            return encrypted;
        }
        byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return result;
    }

    private byte[] decrypt(SecretKey key, byte[] value) throws Exception {
        Cipher cipher = Cipher.getInstance(mode.aesTransformation);
        // Values in this mode are stored without an IV; every other mode takes the first 16 bytes
        // as the IV, matching the layout encrypt writes for AES's 16-byte block.
        if (mode == BCSecurityMode.RSA_ECB_PKCS1PADDING_AND_AES_EBC_PKCS7PADDING) {
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(value);
        }
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(value, 0, 16));
        return cipher.doFinal(value, 16, value.length - 16);
    }

    /**
     * The decrypted value, or null when it is missing, bound to the secret or not as asked, or
     * not readable with the keys at hand.
     */
    private byte[] read(String key, byte[] secret) {
        String stored = preferences.getString(key, null);
        // A secure entry is readable only with a secret and a plain one only without; a mismatch
        // returns null before any decryption.
        if (stored == null || isSecure(stored) != (secret != null)) {
            return null;
        }
        try {
            SecretKey data = dataKey(false);
            if (data == null) {
                return null;
            }
            // The data-key layer is removed first, with the prefix stripped for secure values,
            // then the secret's layer, which reverses the order write uses.
            byte[] value = decrypt(data, Base64.decode(stored.substring(secret == null ? 0 : SECURE_PREFIX.length()), Base64.NO_WRAP));
            return secret == null ? value : decrypt(secretKey(secret), value);
        } catch (Exception e) {
            return null;
        }
    }

    private void write(String key, byte[] value, byte[] secret) throws StorageException {
        if (value == null) {
            remove(key);
            return;
        }
        try {
            // The secret's layer is applied first, then the data key, so dataKey(true) creates the
            // data key on the first write of either kind.
            byte[] encrypted = encrypt(dataKey(true), secret == null ? value : encrypt(secretKey(secret), value));
            String stored = (secret == null ? "" : SECURE_PREFIX) + Base64.encodeToString(encrypted, Base64.NO_WRAP);
            if (!preferences.edit().putString(key, stored).commit()) {
                throw new StorageException("Failed to write " + key + ".");
            }
        } catch (StorageException e) {
            // Rethrown as it is, so a failed commit is not wrapped a second time as an encryption
            // failure.
            throw e;
        } catch (Exception e) {
            throw new StorageException("Failed to encrypt " + key + ".", e);
        }
    }
}
