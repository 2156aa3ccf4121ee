/*
 * A push message whose read and deleted flags the app changes. Messages treats two messages as the
 * same when sent time, title and body all match, so the flags play no part in that check.
 */
package dk.oblarel.venue.models.venueapi;

public class Message {
    /**
     * Kept as the API's string; duplicate checks compare it as text.
     */
    private String sentTime;
    private String title;
    private String body;
    private boolean read;
    private boolean deleted;

    public String getSentTime() {
        return sentTime;
    }

    public void setSentTime(String sentTime) {
        this.sentTime = sentTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
