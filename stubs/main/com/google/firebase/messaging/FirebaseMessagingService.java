// Stand-in for Firebase Messaging's FirebaseMessagingService (not served by the registries here):
// a Service for the app to subclass; onMessageReceived and onNewToken do nothing until overridden,
// and nothing binds to it. No push service calls it: a test does, e.g. through
// Robolectric.setupService(...).onMessageReceived(new RemoteMessage(data)).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
