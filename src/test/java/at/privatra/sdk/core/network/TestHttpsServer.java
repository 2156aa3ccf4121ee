package at.privatra.sdk.core.network;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Local TLS 1.2 server for tests, with the certificate test-server.p12 (127.0.0.1). Its
 * certificate becomes trusted by default HTTPS connections, as on a device that has its CA.
 */
public final class TestHttpsServer {

    private static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * Captured once at class initialisation, before any start replaces the default, so stop
     * restores the original factory even after several starts.
     */
    private static final SSLSocketFactory DEFAULT_FACTORY = HttpsURLConnection.getDefaultSSLSocketFactory();

    public static Certificate certificate() throws Exception {
        return keyStore().getCertificate("server");
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The resource is looked up relative to this class's package, and the same password opens
        // both the store and its private key in kmf.init.
        try (InputStream in = TestHttpsServer.class.getResourceAsStream("test-server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    /** Stops the server and gives default HTTPS connections their trust back. */
    public static void stop(HttpsServer server) {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(DEFAULT_FACTORY);
    }

    public static HttpsServer start(HttpHandler handler) throws Exception {
        KeyStore keyStore = keyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The key store also serves as the trust store, so its certificate becomes a trust anchor
        // for the client context below.
        tmf.init(keyStore);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        // Every HttpsURLConnection created from now on without its own factory uses this trust,
        // until stop resets it.
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

        SSLContext server = SSLContext.getInstance("TLSv1.2");
        server.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, which callers read back through
        // getAddress().getPort(); the second 0 asks for the default backlog.
        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(server) {
            @Override
            public void configure(HttpsParameters params) {
                // Runs for each connection: it starts from the context's defaults and narrows the
                // protocols to TLSv1.2 only.
                SSLParameters parameters = server.getDefaultSSLParameters();
                parameters.setProtocols(new String[]{"TLSv1.2"});
                params.setSSLParameters(parameters);
            }
        });
        httpsServer.createContext("/", handler);
        httpsServer.start();
        return httpsServer;
    }
}
