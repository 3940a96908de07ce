// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging is
// served, but it needs the FCM and installations servers, which are not on these machines, and
// would have to run beside the in-process backend that stands in for the Firebase SDKs not served
// here: auth, firestore, database, storage, config, functions).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService. A message is handed to the
 * service as FCM does it, by starting it with the action com.google.firebase.MESSAGING_EVENT and
 * the message's bundle as extras (see FirebaseMessaging.deliverStandIn); a new token comes with
 * the action com.google.firebase.messaging.NEW_TOKEN and the extra "token".
 */
public abstract class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Both handlers run on the thread that calls onStartCommand here; the real service
            // calls them on a background thread.
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) onNewToken(intent.getStringExtra("token"));
            else if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) { }

    public void onDeletedMessages() { }

    public void onMessageSent(String msgId) { }

    public void onSendError(String msgId, Exception exception) { }

    public void onNewToken(String token) { }
}
