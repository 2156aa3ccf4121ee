package at.privatra.sdk.token;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * A key pair in the AndroidKeyStore under one alias, created when it is missing, and the
 * certificates that go with it. An alias ending in "_EC" holds an EC key, any other an RSA key.
 */
class SdkConfig {
    private static final String KEY_STORE = "AndroidKeyStore";

    private final String alias;
    private final boolean enabled;

    /**
     * @param enabled whether the key signs the SDK's requests (the certificate store) rather
     *                than only encrypting its storage
     */
    SdkConfig(Context context, String alias, boolean enabled) throws Exception {
        this.alias = alias;
        this.enabled = enabled;
        if (!hasKey(alias)) {
            createKeyPair();
        }
    }

    static boolean hasKey(String alias) {
        try {
            return keyStore().containsAlias(alias);
        } catch (Exception e) {
            return false;
        }
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        return keyStore;
    }

    private void createKeyPair() throws Exception {
        boolean ec = alias.endsWith("_EC");
        KeyPairGenerator generator = KeyPairGenerator.getInstance(ec ? KeyProperties.KEY_ALGORITHM_EC
                : KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE);
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
                        | (ec ? 0 : KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT))
                .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512);
        if (!ec) {
            builder.setKeySize(2048)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP, KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PSS, KeyProperties.SIGNATURE_PADDING_RSA_PKCS1);
        }
        generator.initialize(builder.build());
        generator.generateKeyPair();
    }

    boolean isEnabled() {
        return enabled;
    }

    PublicKey getPublicKey() throws Exception {
        return keyStore().getCertificate(alias).getPublicKey();
    }

    PrivateKey getPrivateKey() throws Exception {
        return (PrivateKey) keyStore().getKey(alias, null);
    }

    /**
     * Stores the CA certificates the SDK trusts: the root under the alias, the intermediate
     * under the alias plus "_INTERMEDIATE".
     */
    void putCaCertificates(String caAlias, InputStream rootCa, InputStream intermediateCa) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        KeyStore keyStore = keyStore();
        try (InputStream root = rootCa; InputStream intermediate = intermediateCa) {
            keyStore.setCertificateEntry(caAlias, factory.generateCertificate(root));
            keyStore.setCertificateEntry(caAlias + "_INTERMEDIATE", factory.generateCertificate(intermediate));
        }
    }

    /**
     * Stores this key pair's private key under the given alias with the certificate the server
     * issued for it (PEM), so the client certificate can be used for TLS and signing.
     */
    void putCertificate(String certificateAlias, String certificate) throws Exception {
        Certificate issued = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate.getBytes(StandardCharsets.UTF_8)));
        keyStore().setKeyEntry(certificateAlias, getPrivateKey(), null, new Certificate[]{issued});
    }
}
