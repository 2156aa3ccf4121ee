/*
 * Binds one topic to a socket. join() and push() create a Push that the socket sends, and replies
 * come back by their ref through awaitingReply. Other incoming events go to the callbacks
 * registered with on() for that event name.
 */
package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A topic on the socket: join and leave it, push events to it and receive its events.
 */
public class Channel {

    final String topic;
    final Socket socket;
    private final JSONObject joinPayload;
    private final List<Binding> bindings = new CopyOnWriteArrayList<>();
    /**
     * Pushes keyed by ref until their phx_reply arrives; an entry is removed when its reply is
     * handled, so a ref is answered once.
     */
    private final Map<String, Push> awaitingReply = new ConcurrentHashMap<>();
    private boolean joined = false;

    Channel(String topic, JSONObject joinPayload, Socket socket) {
        this.topic = topic;
        this.joinPayload = joinPayload;
        this.socket = socket;
    }

    public Channel on(String event, IMessageCallback callback) {
        bindings.add(new Binding(event, callback));
        return this;
    }

    public Push join() throws IllegalStateException, IOException {
        // The flag is set before sending, so a second call throws even if the first push failed
        // with an IOException.
        if (joined) {
            throw new IllegalStateException("Tried to join multiple times. 'join' can only be invoked once per channel");
        }
        joined = true;
        return push("phx_join", joinPayload);
    }

    public Push leave() throws IOException {
        return push("phx_leave", new JSONObject());
    }

    public Push push(String event, JSONObject payload) throws IOException {
        Push push = new Push(this, event, payload);
        push.send();
        return push;
    }

    void awaitReply(String ref, Push push) {
        awaitingReply.put(ref, push);
    }

    /**
     * Hands a message for this topic to the push it answers, or to the callbacks of its event.
     */
    void trigger(Envelope envelope) {
        // A reply never reaches the on() bindings, and one whose ref is unknown or already
        // answered is dropped.
        if ("phx_reply".equals(envelope.getEvent()) && envelope.getRef() != null) {
            Push push = awaitingReply.remove(envelope.getRef());
            if (push != null) {
                push.matchReply(envelope);
            }
            return;
        }
        // Callbacks are collected first and run afterwards; several bindings for the same event
        // all run, in the order they were added.
        List<IMessageCallback> callbacks = new ArrayList<>();
        for (Binding binding : bindings) {
            if (binding.event.equals(envelope.getEvent())) {
                callbacks.add(binding.callback);
            }
        }
        for (IMessageCallback callback : callbacks) {
            callback.onMessage(envelope);
        }
    }

    private static class Binding {
        final String event;
        final IMessageCallback callback;

        Binding(String event, IMessageCallback callback) {
            this.event = event;
            this.callback = callback;
        }
    }
}
