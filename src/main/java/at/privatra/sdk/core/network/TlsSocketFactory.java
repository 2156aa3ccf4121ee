/*
 * Wraps the socket factory of a TLSv1.2 SSLContext and restricts the sockets it creates to the
 * TLSv1.2 protocol. Cipher-suite queries pass straight to the delegate, while the overloads that
 * take an InetAddress host refuse with an IOException.
 */
package at.privatra.sdk.core.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * This class will enforce TLS v1.2 encryption for all HTTPS sessions
 */
/* package */ class TlsSocketFactory extends SSLSocketFactory {

	private SSLSocketFactory delegate;

	public TlsSocketFactory(KeyManager[] keyManagers,
							TrustManager[] trustManagers, SecureRandom secureRandom)
			throws KeyManagementException, NoSuchAlgorithmException {

		// The context is initialised with the caller's key managers, trust managers and random
		// source, so certificate checks follow whatever trust managers are passed in.
		SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
		sslContext.init(keyManagers, trustManagers, secureRandom);
		delegate = sslContext.getSocketFactory();
	}

	private Socket enableTls12(Socket socket) {
		// Enabling only TLSv1.2 turns off any other version the socket would otherwise offer;
		// sockets that are not SSLSocket pass through unchanged.
		if (socket != null && (socket instanceof SSLSocket))
			((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
		return socket;
	}

	@Override
	public Socket createSocket(Socket s, String host, int port,
							   boolean autoClose) throws IOException {
		// Layers TLS over the existing socket s, and when autoClose is true, closing the new
		// socket also closes s.
		return enableTls12(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTls12(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
							   int localPort) throws IOException {
		return enableTls12(delegate.createSocket(host, port, localHost,
				localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		// Connections by InetAddress are not supported; callers must give a host name instead.
		throw new IOException("NOT SUPPORTED");
	}

	@Override
	public Socket createSocket(InetAddress address, int port,
							   InetAddress localAddress, int localPort) throws IOException {
		throw new IOException("NOT SUPPORTED");
	}
}
