/*
 * Owns one websocket at a time and the channels on it. connect() replaces any previous websocket.
 * The Listener marks the socket connected on open, flushes messages buffered by push(), starts a
 * heartbeat on a shared daemon timer and routes incoming envelopes to channels by topic. Callbacks
 * from a websocket that is no longer current are ignored; a failure of the current one notifies
 * the error callbacks and, unless turned off, reconnects after a delay.
 */
package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

import at.privatra.sdk.core.network.BCRestRequestCertificateSpec;
import at.privatra.sdk.core.network.BCRestSSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * A Phoenix channels socket over OkHttp's websocket, with JSON (org.json) payloads. For wss the
 * TLS 1.2 connection trusts the certificates held in the AndroidKeyStore and presents the key
 * entry that the certificate spec names as client certificate. Messages pushed before the socket
 * is open are sent once it opens; while open, a heartbeat keeps the connection alive.
 */
public class Socket {

    /**
     * Heartbeats go out every 30000 ms, the first 30000 ms after opening; after a failure, one
     * reconnect is tried 5000 ms later.
     */
    private static final long HEARTBEAT_INTERVAL = 30000;
    private static final long RECONNECT_INTERVAL = 5000;

    private final String endpointUri;
    private final OkHttpClient httpClient;
    private final List<Channel> channels = new CopyOnWriteArrayList<>();
    private final List<ISocketOpenCallback> openCallbacks = new CopyOnWriteArrayList<>();
    private final List<IErrorCallback> errorCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Serialized messages pushed while not connected; they are kept across failures and flushed in
     * order on the next open.
     */
    private final List<String> sendBuffer = new ArrayList<>();
    private final AtomicLong refCounter = new AtomicLong();
    private Timer timer;
    private boolean reconnectOnFailure = true;
    private WebSocket webSocket;
    private boolean connected = false;
    private TimerTask heartbeat;

    public Socket(String endpointUri, BCRestRequestCertificateSpec certificateSpec) throws IOException {
        this.endpointUri = endpointUri;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Loading with null reads the AndroidKeyStore, and the trust manager factory built
            // from it trusts the certificates stored there.
            keyStore.load(null);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            X509TrustManager trustManager = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                }
            }
            KeyManager[] keyManagers = null;
            // Without a spec, or when its alias is not a key entry, the context gets no key
            // managers and presents no client certificate.
            if (certificateSpec != null && keyStore.isKeyEntry(certificateSpec.getClientCertificatePrivateKeyAlias())) {
                keyManagers = new KeyManager[]{new BCRestSSLSocketFactory.ClientCertificateKeyManager(keyStore, certificateSpec.getClientCertificatePrivateKeyAlias())};
            }
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(keyManagers, new TrustManager[]{trustManager}, null);
            httpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .build();
        } catch (GeneralSecurityException | IOException e) {
            // Every key store or TLS setup error surfaces as one IOException naming the endpoint.
            throw new IOException("Failed to set up TLS for " + endpointUri, e);
        }
    }

    public void reconectOnFailure(boolean reconnectOnFailure) {
        this.reconnectOnFailure = reconnectOnFailure;
    }

    public Socket onOpen(ISocketOpenCallback callback) {
        openCallbacks.add(callback);
        return this;
    }

    public Socket onError(IErrorCallback callback) {
        errorCallbacks.add(callback);
        return this;
    }

    public void connect() throws IOException {
        // Closing the old websocket first clears it as current, so its late callbacks are ignored;
        // the new one counts as connected only once its onOpen arrives.
        closeWebSocket();
        synchronized (this) {
            webSocket = httpClient.newWebSocket(new Request.Builder().url(endpointUri).build(), new Listener());
        }
    }

    public void disconnect() throws IOException {
        // Cancelling the timer also drops a scheduled reconnect; timer() makes a new one when next
        // needed.
        closeWebSocket();
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    private void closeWebSocket() {
        WebSocket current;
        synchronized (this) {
            current = webSocket;
            webSocket = null;
            connected = false;
            stopHeartbeat();
        }
        // Close runs outside the lock, with code 1000, the normal closure.
        if (current != null) {
            current.close(1000, "disconnect");
        }
    }

    /**
     * The timer of heartbeats and reconnects; it lives until disconnect().
     */
    private synchronized Timer timer() {
        if (timer == null) {
            // A daemon thread, so the timer does not keep the process alive.
            timer = new Timer("Socket", true);
        }
        return timer;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public Channel chan(String topic, JSONObject payload) {
        Channel channel = new Channel(topic, payload, this);
        channels.add(channel);
        return channel;
    }

    public void removeAllChannels() {
        channels.clear();
    }

    String makeRef() {
        // Refs count up from "1" across all channels and heartbeats, so each push gets a distinct
        // one.
        return String.valueOf(refCounter.incrementAndGet());
    }

    void push(Envelope envelope) throws IOException, JSONException {
        String text = envelope.toJson();
        synchronized (this) {
            if (!connected) {
                sendBuffer.add(text);
                return;
            }
            // OkHttp's send returns false once the websocket is closing or closed, or when its
            // outgoing queue is full.
            if (!webSocket.send(text)) {
                throw new IOException("Failed to send message on " + endpointUri);
            }
        }
    }

    private void stopHeartbeat() {
        if (heartbeat != null) {
            heartbeat.cancel();
            heartbeat = null;
        }
    }

    private void failed(WebSocket socket, String reason) {
        synchronized (this) {
            // A failure of a websocket that has already been replaced or closed is ignored.
            if (socket != webSocket) {
                return;
            }
            webSocket = null;
            connected = false;
            stopHeartbeat();
        }
        for (IErrorCallback callback : errorCallbacks) {
            callback.onError(reason);
        }
        if (reconnectOnFailure) {
            timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        connect();
                    } catch (IOException ignore) {
                    }
                }
            }, RECONNECT_INTERVAL);
        }
    }

    private class Listener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket socket, Response response) {
            synchronized (Socket.this) {
                // The opening of a websocket that connect() or disconnect() has already replaced
                // is ignored.
                if (socket != webSocket) {
                    return;
                }
                connected = true;
                // Buffered messages go out before the heartbeat starts and before anything pushed
                // later, since push() waits on the same lock.
                for (String text : sendBuffer) {
                    socket.send(text);
                }
                sendBuffer.clear();
                heartbeat = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Heartbeats use the topic "phoenix"; a send error is ignored, and the
                            // timer keeps its schedule.
                            push(new Envelope("phoenix", "heartbeat", new JSONObject(), makeRef()));
                        } catch (IOException | JSONException ignore) {
                        }
                    }
                };
                timer().schedule(heartbeat, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL);
            }
            for (ISocketOpenCallback callback : openCallbacks) {
                callback.onOpen();
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                Envelope envelope = Envelope.fromJson(text);
                for (Channel channel : channels) {
                    // An envelope goes to every channel with its topic, so two channels on one
                    // topic both receive it; a null topic matches none.
                    if (channel.topic.equals(envelope.getTopic())) {
                        channel.trigger(envelope);
                    }
                }
            } catch (JSONException ignore) {
                // not a channel message
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            // Answering the server's close completes the close handshake, after which onClosed
            // follows.
            socket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            synchronized (Socket.this) {
                // A clean close clears the state but, unlike onFailure, schedules no reconnect.
                if (socket == webSocket) {
                    webSocket = null;
                    connected = false;
                    stopHeartbeat();
                }
            }
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            // The throwable's toString (class name and message) is the reason given to the error
            // callbacks.
            failed(socket, t.toString());
        }
    }
}
