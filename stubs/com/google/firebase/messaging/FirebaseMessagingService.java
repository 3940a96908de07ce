package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService: no FCM connection here;
 * a test delivers a message by calling onMessageReceived / onNewToken on the app's service.
 */
public abstract class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }

    public void onMessageReceived(RemoteMessage message) { }

    public void onDeletedMessages() { }

    public void onMessageSent(String msgId) { }

    public void onSendError(String msgId, Exception exception) { }

    public void onNewToken(String token) { }
}
