package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for firebase-messaging's service base class: the app's subclass is registered in the
 * manifest and receives messages through onMessageReceived. Firebase's servers and Google Play
 * services are not to be had, so whoever plays Firebase's part (a run or a test) creates the
 * service and delivers a RemoteMessage to it.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
