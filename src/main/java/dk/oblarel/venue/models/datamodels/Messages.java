package dk.oblarel.venue.models.datamodels;

import android.content.Context;

import dk.oblarel.venue.handlers.StorageHandler;
import dk.oblarel.venue.models.venueapi.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The push messages kept on the device, saved as "FILE_MESSAGES".
 */
public class Messages {
    public static final String FILE_NAME = "FILE_MESSAGES";
    private List<Message> messages = new ArrayList<>();

    public List<Message> getMessages() {
        return messages;
    }

    /**
     * Adds the message unless one with the same sent time, title and body is kept already, and
     * saves the list.
     */
    public void addToMessages(Message message, Context context) {
        for (Message kept : messages) {
            if (Objects.equals(kept.getSentTime(), message.getSentTime())
                    && Objects.equals(kept.getTitle(), message.getTitle())
                    && Objects.equals(kept.getBody(), message.getBody())) {
                return;
            }
        }
        messages.add(message);
        StorageHandler.getInstance(context).saveFile(Messages.class, this, FILE_NAME);
    }
}
