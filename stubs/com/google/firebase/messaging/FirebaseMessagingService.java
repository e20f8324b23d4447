// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (not available here).
// A plain Service; the host calls onNewToken / onMessageReceived to deliver a token or a push.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public FirebaseMessagingService() {
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
