package at.privatra.sdk.core.network;

/**
 * Names the AndroidKeyStore entry (private key and certificate chain) that a secure request
 * presents as its TLS client certificate.
 */
public class BCRestRequestCertificateSpec {

    private final String clientCertificatePrivateKeyAlias;
    private final String clientCertificateAlias;

    public BCRestRequestCertificateSpec(String clientCertificatePrivateKeyAlias, String clientCertificateAlias) {
        this.clientCertificatePrivateKeyAlias = clientCertificatePrivateKeyAlias;
        this.clientCertificateAlias = clientCertificateAlias;
    }

    public String getClientCertificatePrivateKeyAlias() {
        return clientCertificatePrivateKeyAlias;
    }
}
