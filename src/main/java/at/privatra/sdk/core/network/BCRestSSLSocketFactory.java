package at.privatra.sdk.core.network;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Builds the TLS 1.2 socket factory of secure requests from the AndroidKeyStore: the client
 * certificate is the key entry the request's certificate spec names, and the trusted
 * certificates are the SDK's own CA certificates stored there.
 */
public class BCRestSSLSocketFactory {

	private static final String KEY_STORE = "AndroidKeyStore";

	/* package */ SSLSocketFactory getSSLSocketFactory(BCRestRequestCertificateSpec spec) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
		keyStore.load(null);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);

		KeyManager[] keyManagers = null;
		if (spec != null && keyStore.isKeyEntry(spec.getClientCertificatePrivateKeyAlias())) {
			keyManagers = new KeyManager[]{new ClientCertificateKeyManager(keyStore,
					spec.getClientCertificatePrivateKeyAlias())};
		}
		return new TlsSocketFactory(keyManagers, tmf.getTrustManagers(), new SecureRandom());
	}

	/**
	 * Presents the one key entry of the spec as client certificate (also for the token SDK's
	 * channel socket).
	 */
	public static class ClientCertificateKeyManager implements X509KeyManager {

		private final KeyStore keyStore;
		private final String alias;

		public ClientCertificateKeyManager(KeyStore keyStore, String alias) {
			this.keyStore = keyStore;
			this.alias = alias;
		}

		@Override
		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
			return alias;
		}

		@Override
		public String[] getClientAliases(String keyType, Principal[] issuers) {
			return new String[]{alias};
		}

		@Override
		public X509Certificate[] getCertificateChain(String alias) {
			try {
				Certificate[] chain = keyStore.getCertificateChain(alias);
				return chain == null ? null : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public PrivateKey getPrivateKey(String alias) {
			try {
				return (PrivateKey) keyStore.getKey(alias, null);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return null;
		}

		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
			return null;
		}
	}
}
