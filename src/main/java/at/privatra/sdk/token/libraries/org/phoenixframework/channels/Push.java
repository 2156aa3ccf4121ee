/*
 * Sends one event on a channel and delivers the answer. send() takes a fresh ref from the socket,
 * registers with the channel and hands the envelope to the socket; the channel later calls
 * matchReply() with the phx_reply for that ref.
 */
package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One message sent on a channel. The server's reply (event phx_reply with the same ref) goes to
 * the callbacks registered for its status, also when it came before they were registered.
 */
public class Push {

    private final Channel channel;
    private final String event;
    private final JSONObject payload;
    /**
     * Kept parallel with callbacks: the status at an index selects the callback at the same index.
     */
    private final List<String> statuses = new ArrayList<>();
    private final List<IMessageCallback> callbacks = new ArrayList<>();
    private Envelope reply;
    private String ref;

    Push(Channel channel, String event, JSONObject payload) {
        this.channel = channel;
        this.event = event;
        this.payload = payload;
    }

    public Push receive(String status, IMessageCallback callback) {
        Envelope received;
        // Under the lock, either matchReply has not stored the reply yet and will see this
        // callback, or the stored reply is read here, so each callback runs once.
        synchronized (this) {
            statuses.add(status);
            callbacks.add(callback);
            received = reply;
        }
        if (received != null && status.equals(received.getReplyStatus())) {
            callback.onMessage(received);
        }
        return this;
    }

    void send() throws IOException {
        ref = channel.socket.makeRef();
        // Registered before sending, so a reply that arrives at once still finds this push.
        channel.awaitReply(ref, this);
        try {
            channel.socket.push(new Envelope(channel.topic, event, payload, ref));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    void matchReply(Envelope envelope) {
        List<IMessageCallback> matching = new ArrayList<>();
        synchronized (this) {
            reply = envelope;
            for (int i = 0; i < statuses.size(); i++) {
                if (statuses.get(i).equals(envelope.getReplyStatus())) {
                    matching.add(callbacks.get(i));
                }
            }
        }
        for (IMessageCallback callback : matching) {
            callback.onMessage(envelope);
        }
    }
}
