// Stand-in for the Firebase SDK: a small in-memory replacement used by this project's builds and tests.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the app extends to receive cloud messages. A message arrives as an Intent with the
 * action "com.google.firebase.MESSAGING_EVENT" (see RemoteMessage.toIntent()) given to
 * startService; it is passed to onMessageReceived on the main thread, then the service stops.
 */
public class FirebaseMessagingService extends Service {

    /** Called for each cloud message. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called when a new messaging token is made; the stand-in never makes one. */
    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && RemoteMessage.ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(RemoteMessage.fromIntent(intent));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
