package dk.oblarel.venue.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import dk.oblarel.venue.R;
import dk.oblarel.venue.models.venueapi.config.ClubConfiguration;
import dk.oblarel.venue.mvp.views.activities.SplashActivity;
import dk.oblarel.venue.services.configuration.ClubConfigurationService;

import timber.log.Timber;

/**
 * This class takes care of:
 * - Subscribing and Unsubscribing from FCM topics
 * - Creating notifications
 */
public abstract class PushNotificationHelper {
    private static final String PUSH_CHANNEL_ID = "PUSH_CHANNEL_ID";

    // region Static methods - Subscribe/unsubscribe to push topics

    /**
     * Perform Firebase Cloud Messaging subscribe event to configured topics
     *
     * @param context Context to use for loading topic details
     */
    public static void subscribe(Context context) {
        // Any failure is logged and not rethrown.
        try {
            String globalTopic = context.getString(R.string.firebase_push_topic_global);
            String customTopic = getCustomTopic(context);
            // An empty or missing club topic means only the global topic is used.
            boolean subscribeCustomTopic = customTopic != null && customTopic.length() > 0;

            Timber.d("Subscribe to topic: " + globalTopic + (subscribeCustomTopic ? " & " + customTopic : ""));
            FirebaseMessaging.getInstance().subscribeToTopic(globalTopic);
            if (subscribeCustomTopic) {
                FirebaseMessaging.getInstance().subscribeToTopic(customTopic);
            }

        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Perform Firebase Cloud Messaging unsubscribe event to configured topics
     *
     * @param context Context to use for loading topic details
     */
    public static void unsubscribe(Context context) {
        try {
            String globalTopic = context.getString(R.string.firebase_push_topic_global);
            String customTopic = getCustomTopic(context);
            // Uses the currently selected club's topic, so this must run before the selected club
            // changes. Otherwise the old club's topic stays subscribed.
            boolean subscribeCustomTopic = customTopic != null && customTopic.length() > 0;

            Timber.d("Unsubscribe to topic: " + globalTopic + (subscribeCustomTopic ? " & " + customTopic : ""));
            FirebaseMessaging.getInstance().unsubscribeFromTopic(globalTopic);
            if (subscribeCustomTopic) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(customTopic);
            }

        } catch (Exception e) {
            Timber.e(e);
        }
    }

    private static String getCustomTopic(Context context) {
        ClubConfiguration club = ClubConfigurationService.Companion.getSelectedClub(context);
        return club != null ? club.getPushTopic() : null;
    }
    // endregion

    // region Static methods - Create push notifications

    /**
     * Create and display a push notification on the device
     *
     * @param context Context to use for creating the notification
     * @param title   Title for notification
     * @param text    Content text for notification
     */
    public static void createNotification(Context context, String title, String text) {
        // Create an Intent for the activity you want to start
        Intent resultIntent = new Intent(context, SplashActivity.class);
        // MAIN/LAUNCHER plus CLEAR_TOP|SINGLE_TOP brings an existing SplashActivity forward
        // instead of stacking a new one. The title and body travel as extras.
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.putExtra("NOTIFICATION_TITLE", title);
        resultIntent.putExtra("NOTIFICATION_BODY", text);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Create the PendingIntent
        int pendingFlags;
        // From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // The request code is the low 28 bits of the current time, so it is never negative and
        // differs per notification. For example, the mask caps it at 268435455. A distinct code
        // gives a distinct PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite an earlier
        // one's extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() & 0xfffffff), resultIntent, pendingFlags);

        ClubConfiguration configuration = ClubConfigurationService.Companion.getSelectedClub(context);
        // Light grey is used when the club's primary color is missing or cannot be parsed.
        int notificationColor = ContextCompat.getColor(context, R.color.colorLightGrey);
        try {
            notificationColor = Color.parseColor(configuration.getPrimaryColor());
        } catch (Exception e) {
            Timber.w("Unable to set notification color - using default");
        }

        Uri sound = getSound(context);
        long[] vibration = getVibration(context);
        // From Android 8 a notification is only shown on a registered channel, and the channel's sound
        // and vibration win over the notification's. They are fixed once the channel exists, so each
        // combination of the settings has its own channel.
        String channelId = PUSH_CHANNEL_ID + (sound != null ? "_SOUND" : "") + (vibration != null ? "_VIBRATION" : "");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.notification_push_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            channel.setVibrationPattern(vibration);
            notificationManager.createNotificationChannel(channel);
        }

        // Create the notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(getSmallIcon(context))
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setColor(notificationColor)
                .setSound(sound)
                .setVibrate(vibration)
                .setContentIntent(resultPendingIntent);

        // The fixed id 0 makes each notification replace the previous one.
        notificationManager.notify(0, notificationBuilder.build());
    }

    private static int getSmallIcon(Context context) {
        return R.drawable.ic_notification;
    }

    private static Uri getSound(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Sound is on when the preference was never set. Null means silent.
        if (!preferences.getBoolean(context.getString(R.string.shared_allow_sounds), true)) {
            return null;
        }

        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    private static long[] getVibration(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The pattern is off/on in milliseconds: wait 500, vibrate 300. It is null when vibrations
        // are disabled, defaulting to enabled.
        long[] vibrate = new long[]{500, 300};
        if (!preferences.getBoolean(context.getString(R.string.shared_allow_vibrations), true)) {
            return null;
        }

        return vibrate;
    }
    // endregion
}
