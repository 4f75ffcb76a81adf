/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging 20.1.0
 * is not served): a service handed each message that arrives. None arrive here by themselves.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
