/*
 * Keeps the device's Firebase Cloud Messaging token in shared preferences and mirrors it into
 * Firestore under the current camera or monitor document. The public entry points request, update
 * or delete the token and return Play Services Tasks. TaskCompletionSource objects settled in the
 * handle* callbacks complete those Tasks. Preferences hold two keys, fbToken and fbTokenStored,
 * and a static storingToken flag marks a Firestore write in flight so updateFbToken does not start
 * another. Local broadcasts announce when a new token is ready, when it is stored and when an
 * error occurs.
 */
package unnamed;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.SCException;

import java.util.HashMap;
import java.util.Map;

public class FbTokenHelper {

    // prevents entering the method storing the token multiple times
    private static boolean storingToken = false;


    /**
     * Gets currently used Firebase token from shared preferences.
     * Requests the current token and updates it on the server if needed.
     */
    public static String getFbToken(Context context) {
        // The completion lambda captures this application context, so the pending callback never
        // keeps the caller's own context alive.
        context = context.getApplicationContext();
        SharedPreferences prefs = PreferencesProvider.getPreferences(context);
        String gcmToken = prefs.getString("fbToken", null);

        // check that current token is the same as in the preferences
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // Asynchronous; on completion handleGetFbTokenResult hands the token to updateFbToken,
        // which saves and uploads it only if it changed or is not yet stored.
        Task<String> task = messaging.getToken();
        final Context appContext = context;
        task.addOnCompleteListener(t -> onGetTokenComplete(appContext, t));

        // The value returned was read before the request, so callers may get a stale token or null
        // on first run; the refreshed value lands in preferences only when the callback runs.
        return gcmToken;
    }

    /**
     * Requests Firebase token on demand.
     */
    public static Task<String> getFbTokenWhenRegistering(Context context) {
        context = context.getApplicationContext();
        // The returned task is settled by handleGetFbTokenWhenRegisteringResult, with the token on
        // success or an SCException if getToken failed.
        TaskCompletionSource<String> source = new TaskCompletionSource<>();

        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        Task<String> task = messaging.getToken();
        final Context appContext = context;
        task.addOnCompleteListener(t -> onGetTokenWhenRegisteringComplete(appContext, source, t));

        return source.getTask();
    }

    public static boolean isFbTokenStored(Context context) {
        // Defaults to false when the flag was never written, as on a fresh install.
        return PreferencesProvider.getPreferences(context.getApplicationContext()).getBoolean("fbTokenStored", false);
    }

    public static void setFbTokenStored(Context context, boolean stored) {
        Log2.rootTree.d("Setting fbToken stored: %s", stored);
        SharedPreferences prefs = PreferencesProvider.getPreferences(context.getApplicationContext());
        // apply() persists in the background, but later reads of these preferences see the new
        // value immediately.
        prefs.edit()
                .putBoolean("fbTokenStored", stored)
                .apply();
    }

    /**
     * Updates Firebase token with a new value. In case that the new value does not match the stored one, or it was not stored yet, stores it in the database.
     */
    public static Task<Void> updateFbToken(Context context, String fbToken) {
        context = context.getApplicationContext();
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        SharedPreferences prefs = PreferencesProvider.getPreferences(context);
        String oldToken = prefs.getString("fbToken", null);
        // A null token is treated like an unchanged one, so the old stored token is re-uploaded
        // rather than overwritten.
        if (fbToken == null || fbToken.equals(oldToken)) {
            // token was already updated and stored to the firebase, no need to do it again
            if (FbTokenHelper.isFbTokenStored(context) || storingToken) {
                Log2.rootTree.d("Token corresponds to the saved one, which was stored or is just storing");
                source.setResult(null);
                return source.getTask();
            } else {
                // Same token but not uploaded yet, for example after an earlier write failed, so
                // the upload is retried with the stored value.
                storeFbToken(context, source, oldToken);
            }
        } else {
            // token updated, store new to shared prefs, mark as not saved to the db
            Log2.rootTree.d("Updating new fbToken: %s", CameraUtils.shortenString(fbToken, 30));
            // Marking the token unstored before uploading means that if the upload never
            // completes, the next call with the same token tries again.
            prefs.edit()
                    .putString("fbToken", fbToken)
                    .putBoolean("fbTokenStored", false)
                    .apply();

            // send new update
            Log2.rootTree.d("Broadcasting new fbToken");
            // Listeners hear about the new token before the result of the upload is known.
            Intent gcmTokenReadyIntent = new Intent("cz.renrotix.securitycamera.broadcastGcmTokenReady");
            LocalBroadcastManager.getInstance(context).sendBroadcast(gcmTokenReadyIntent);
            storeFbToken(context, source, fbToken);
        }
        return source.getTask();
    }

    /**
     * Deletes FCM token in the FirebaseMessaging service.
     */
    public static Task<Void> deleteFcmTokenCompletely(Context context) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // On success only the fbToken key is removed from preferences; fbTokenStored keeps its old
        // value.
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(t -> onDeleteTokenComplete(context, source, t));
        return source.getTask();
    }

    private static void storeFbToken(Context context, TaskCompletionSource<Void> source, String fbToken) {
        context = context.getApplicationContext();

        final AppSettings appSettings = AppSettings.getInstance(context);
        // do not store fbToken, if we do not have a user logged in
        if (appSettings.getUserId() == null) {
            Log2.rootTree.d("Will not store token in db, userId is null");
            broadcastTokenError(context);
            source.setResult(null);
            return;
        }

        final FirebaseFirestore db;
        final DocumentReference docRef;
        // 1 = camera, 2 = monitor
        int iAm = appSettings.getIAm();
        // iAm selects the target: 1 writes to cameras/<cameraId>, 2 to monitors/<monitorId>, and
        // any other value completes the task with neither a write nor a broadcast.
        if (iAm == 1) {
            Log2.rootTree.d("Updating fbToken for camera");
            db = FirebaseFirestore.getInstance();
            docRef = db.collection("cameras").document(appSettings.getCameraId());
        } else if (iAm == 2) {
            Log2.rootTree.d("Updating fbToken for monitor");
            db = FirebaseFirestore.getInstance();
            docRef = db.collection("monitors").document(appSettings.getMonitorId());
        } else {
            Log2.rootTree.d("Will not store token in db, iAm not set");
            source.setResult(null);
            return;
        }
        // Set just before the write and cleared only in the success and failure handlers, so
        // updateFbToken skips duplicate uploads while one is pending.
        storingToken = true;
        Map<String,Object> data = new HashMap<>();
        data.put("fbToken", fbToken);
        final Context appContext = context;
        // A merge write changes only the fbToken field and keeps the rest of the document.
        docRef.set(data, SetOptions.merge())
                .addOnSuccessListener(result -> onStoreTokenSucceeded(appContext, source, result))
                .addOnFailureListener(e -> onStoreTokenFailed(appContext, source, e));

    }

    /**
     * Callback for the completion of the token deletion task.
     */
    public static void onDeleteTokenComplete(Context context, TaskCompletionSource source, Task deletionResult) {
        handleDeleteFcmTokenResult(context, source, deletionResult);
    }

    /**
     * Callback for the success of the database write in storeFbToken().
     */
    public static void onStoreTokenSucceeded(Context context, TaskCompletionSource source, Void result) {
        handleStoreFbTokenSuccess(context, source, result);
    }

    /**
     * Callback for the failure of the database write in storeFbToken().
     */
    public static void onStoreTokenFailed(Context context, TaskCompletionSource source, Exception result) {
        handleStoreFbTokenFailure(context, source, result);
    }

    /**
     * Callback for the completion of the token request in getFbToken().
     */
    public static void onGetTokenComplete(Context context, Task<String> task) {
        handleGetFbTokenResult(context, task);
    }

    /**
     * Callback for the completion of the token request in getFbTokenWhenRegistering().
     */
    public static void onGetTokenWhenRegisteringComplete(Context context, TaskCompletionSource source, Task<String> task) {
        handleGetFbTokenWhenRegisteringResult(source, context, task);
    }

    private static void handleDeleteFcmTokenResult(Context context, TaskCompletionSource source, Task result) {
        // Only a successful delete clears the cached token; on failure preferences are untouched
        // and the task fails with SCException.
        if (result.isSuccessful()) {
            Log2.rootTree.d("FCM token deleted in FirebaseMessaging");
            SharedPreferences prefs = PreferencesProvider.getPreferences(context);
            prefs.edit().remove("fbToken").apply();
            Log2.rootTree.d("FCM token deleted in shared preferences");
            source.setResult(null);
        } else {
            Log2.rootTree.e("Error deleting Firebase token");
            source.setException(new SCException("Error deleting FCM token in FirebaseMessaging"));
        }
    }

    private static void handleGetFbTokenResult(Context context, Task<String> task) {
        // A failure is only logged, because nothing waits on this request; the cached token stays
        // as it was.
        if (!task.isSuccessful()) {
            Log2.rootTree.e(task.getException(), "getToken has failed ");
            return;
        }
        // this is the current token, update if needed
        String token = task.getResult();
        // The returned task is ignored here, so outcomes reach other code only through the
        // broadcasts.
        FbTokenHelper.updateFbToken(context, token);

    }

    private static void handleGetFbTokenWhenRegisteringResult(TaskCompletionSource source, Context context, Task<String> task) {
        if (!task.isSuccessful()) {
            Log2.rootTree.e(task.getException(), "getToken has failed when registering");
            source.setException(new SCException("getToken has failed when registering"));
            return;
        }

        String token = task.getResult();
        SharedPreferences prefs = PreferencesProvider.getPreferences(context);
        // The token is saved but flagged unstored, so a later updateFbToken with the same value
        // still uploads it.
        prefs.edit()
                .putString("fbToken", token)
                .putBoolean("fbTokenStored", false)
                .apply();
        source.setResult(token);
    }

    private static void handleStoreFbTokenSuccess(Context context, TaskCompletionSource source, Void result) {
        Log2.rootTree.d("FbToken updated on firestore");
        // The stored flag is persisted and broadcast before storingToken clears and the task
        // completes.
        FbTokenHelper.setFbTokenStored(context, true);
        broadcastTokenStored(context);
        storingToken = false;
        source.setResult(null);
    }

    private static void handleStoreFbTokenFailure(Context context, TaskCompletionSource source, Exception e) {
        Log2.rootTree.e(e, "Error updating fbToken");
        FbTokenHelper.setFbTokenStored(context, false);
        broadcastTokenError(context);
        // Clearing the flag lets the next updateFbToken retry the upload.
        storingToken = false;
        source.setException(new SCException("Error updating fbToken in db"));
    }


    private static void broadcastTokenError(Context context) {
        Log2.rootTree.d("Broadcasting fbToken error");
        Intent intent = new Intent("cz.renrotix.securitycamera.broadcastFbTokenError");
        // intent only parameter
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void broadcastTokenStored(Context context) {
        Log2.rootTree.d("Broadcasting fbToken stored to firebase");
        Intent intent = new Intent("cz.renrotix.securitycamera.broadcastFbTokenStored");
        // intent only parameter
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


}
