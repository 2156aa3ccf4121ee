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
public class Lib__Channel {

    final String topic;
    final Lib__Socket socket;
    private final JSONObject joinPayload;
    private final List<Binding> bindings = new CopyOnWriteArrayList<>();
    private final Map<String, Lib__Push> awaitingReply = new ConcurrentHashMap<>();
    private boolean joined = false;

    Lib__Channel(String topic, JSONObject joinPayload, Lib__Socket socket) {
        this.topic = topic;
        this.joinPayload = joinPayload;
        this.socket = socket;
    }

    public Lib__Channel on(String event, Lib__IMessageCallback callback) {
        bindings.add(new Binding(event, callback));
        return this;
    }

    public Lib__Push join() throws IllegalStateException, IOException {
        if (joined) {
            throw new IllegalStateException("Tried to join multiple times. 'join' can only be invoked once per channel");
        }
        joined = true;
        return push("phx_join", joinPayload);
    }

    public Lib__Push leave() throws IOException {
        return push("phx_leave", new JSONObject());
    }

    public Lib__Push push(String event, JSONObject payload) throws IOException {
        Lib__Push push = new Lib__Push(this, event, payload);
        push.send();
        return push;
    }

    void awaitReply(String ref, Lib__Push push) {
        awaitingReply.put(ref, push);
    }

    /**
     * Hands a message for this topic to the push it answers, or to the callbacks of its event.
     */
    void trigger(Lib__Envelope envelope) {
        if ("phx_reply".equals(envelope.getEvent()) && envelope.getRef() != null) {
            Lib__Push push = awaitingReply.remove(envelope.getRef());
            if (push != null) {
                push.matchReply(envelope);
            }
            return;
        }
        List<Lib__IMessageCallback> callbacks = new ArrayList<>();
        for (Binding binding : bindings) {
            if (binding.event.equals(envelope.getEvent())) {
                callbacks.add(binding.callback);
            }
        }
        for (Lib__IMessageCallback callback : callbacks) {
            callback.onMessage(envelope);
        }
    }

    private static class Binding {
        final String event;
        final Lib__IMessageCallback callback;

        Binding(String event, Lib__IMessageCallback callback) {
            this.event = event;
            this.callback = callback;
        }
    }
}
