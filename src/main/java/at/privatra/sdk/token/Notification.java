package at.privatra.sdk.token;

/**
 * A notification received over the channel. orderId() is the path its acknowledgement is posted
 * to.
 */
class Notification {
    private final String title;
    private final String body;
    private final BCNotificationType type;
    private final String callbackPath;

    Notification(String title, String body, BCNotificationType type, String callbackPath) {
        this.title = title;
        this.body = body;
        this.type = type;
        this.callbackPath = callbackPath;
    }

    String title() {
        return title;
    }

    String message() {
        return body;
    }

    BCNotificationType payload() {
        return type;
    }

    String orderId() {
        return callbackPath;
    }
}
