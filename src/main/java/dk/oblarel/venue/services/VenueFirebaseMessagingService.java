package dk.oblarel.venue.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives Firebase Cloud Messaging messages and shows each as a notification.
 */
public class VenueFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A notification message carries its title and body in the notification part, a data
        // message in its data.
        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            PushNotificationHelper.createNotification(this, notification.getTitle(), notification.getBody());
        } else {
            Map<String, String> data = message.getData();
            PushNotificationHelper.createNotification(this, data.get("title"), data.get("body"));
        }
    }
}
