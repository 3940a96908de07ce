// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging is served, but
// it needs the FCM and installations servers, which are not on these machines, and would have to
// run beside the in-process backend that stands in for the Firebase SDKs not served here: auth,
// firestore, database, storage, config, functions).
package com.google.firebase.messaging;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging: a registration token per install
 * (new after deleteToken or a rotation, announced to the app's messaging service as FCM does) and
 * the subscribed topics; nothing is sent over the network.
 */
public class FirebaseMessaging {
    public static final String INSTANCE_ID_SCOPE = "FCM";
    private static FirebaseMessaging instance;

    private String token;
    private boolean autoInit = true;
    private final Set<String> topics = new TreeSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /** Stand-in only: forgets the token and topics. */
    public static synchronized void resetStandIn() { instance = null; }

    private boolean hadToken;

    /** The registration token; one made anew after deleteToken is announced to the messaging service. */
    public synchronized Task<String> getToken() {
        if (token == null) {
            token = "fcm-" + UUID.randomUUID().toString().replace("-", "");
            if (hadToken) announceToken(token);
            hadToken = true;
        }
        // The task is already complete here; the real SDK gets the token from the FCM servers.
        return Tasks.forResult(token);
    }

    /**
     * Stand-in only (FCM's token rotation): the registration token is replaced by a new one, and
     * the app's messaging service is told, as FCM does.
     */
    public synchronized String rotateTokenStandIn() {
        hadToken = true;
        token = "fcm-" + UUID.randomUUID().toString().replace("-", "");
        announceToken(token);
        return token;
    }

    /** A new token is handed to the messaging service (action NEW_TOKEN), as FCM does. */
    private static void announceToken(String newToken) {
        android.content.Context context = com.google.firebase.FirebaseApp.getInstance().getApplicationContext();
        if (context == null) return;
        Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).setPackage(context.getPackageName());
        intent.putExtra("token", newToken);
        startMessagingService(context, intent);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        // Any topic is kept here; the real SDK throws IllegalArgumentException for a name outside
        // its allowed pattern.
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    /** Stand-in only: the topics this install is subscribed to. */
    public synchronized Set<String> getTopicsStandIn() { return new TreeSet<>(topics); }

    /**
     * Stand-in only (the backend's send): hands a message to this app's messaging service, as
     * FCM does, by starting the service that handles com.google.firebase.MESSAGING_EVENT.
     */
    public static boolean deliverStandIn(android.content.Context context, RemoteMessage message) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        intent.putExtras(message.toBundleStandIn());
        return startMessagingService(context, intent);
    }

    /** Starts the app's service that handles com.google.firebase.MESSAGING_EVENT with this intent. */
    private static boolean startMessagingService(android.content.Context context, Intent intent) {
        Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        java.util.List<android.content.pm.ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services == null || services.isEmpty()) return false;
        android.content.pm.ServiceInfo info = services.get(0).serviceInfo;
        intent.setClassName(info.packageName, info.name);
        context.startService(intent);
        return true;
    }

    public boolean isAutoInitEnabled() { return autoInit; }

    public void setAutoInitEnabled(boolean enable) { autoInit = enable; }

    /**
     * Ignored in this stub; the real SDK stores the setting.
     */
    public void setDeliveryMetricsExportToBigQuery(boolean enable) { }
}
