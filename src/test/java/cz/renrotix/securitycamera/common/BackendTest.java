/*
 * Drives the app's backend work the way a running device does, one scenario per test, and checks
 * what camera and monitor code see of each other. runJob enqueues a UniversalWorker request and
 * polls it until it finishes. waitUntil makes every poll also release network-constrained jobs,
 * hand FCM's service intents to FcmDataService and move the main looper's clock on, so listeners,
 * debounces and pushes can complete. CameraList mirrors the monitor screen's camera list from
 * MonitorViewModel's LiveData. outcome and failure turn a Play services Task into its result or
 * its exception.
 */
package cz.renrotix.securitycamera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import cz.renrotix.securitycamera.AppTestBase;
import cz.renrotix.securitycamera.monitor.CameraDataChange;
import cz.renrotix.securitycamera.monitor.CameraItem;
import cz.renrotix.securitycamera.monitor.CamerasState;
import cz.renrotix.securitycamera.monitor.MonitorViewModel;
import cz.renrotix.securitycamera.stub.FunctionsServer;
import unnamed.FbTokenHelper;

/**
 * The backend jobs as the app does them: camera and monitor code of one run meet in the
 * backend (Firestore documents, queries and listeners, Cloud Functions, messaging, Auth).
 */
public class BackendTest extends AppTestBase {

    /** Runs a UniversalWorker job as the app enqueues it and returns its final state. */
    private WorkInfo runJob(Map<String, Object> input) throws Exception {
        // The whole input map becomes the worker's Data, so the tag entry chooses which job
        // UniversalWorker runs.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UniversalWorker.class)
                .setInputData(new Data.Builder().putAll(input).build()).build();
        WorkManager.getInstance(context).enqueue(request);
        // A one-slot array lets the polling lambda hand the last WorkInfo out, because a lambda
        // can only capture effectively final locals.
        WorkInfo[] info = new WorkInfo[1];
        waitUntil(() -> {
            try {
                // get() blocks on the ListenableFuture. BooleanSupplier cannot throw checked
                // exceptions, so failures are rethrown unchecked and end the test.
                info[0] = WorkManager.getInstance(context).getWorkInfoById(request.getId()).get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Finished means SUCCEEDED, FAILED or CANCELLED. A job still ENQUEUED or RUNNING keeps
            // the loop polling.
            return info[0] != null && info[0].getState().isFinished();
        });
        // A null here means the wait ended before WorkManager reported any state for the request.
        assertNotNull(info[0]);
        return info[0];
    }

    private WorkInfo runJob(String tag) throws Exception {
        Map<String, Object> input = new HashMap<>();
        // The worker reads its job kind from this key. No other input is sent, so jobs started
        // this way get nothing else.
        input.put("cz.renrotix.securitycamera.workerManagerTag", tag);
        return runJob(input);
    }

    /** The device is online (AppTestBase): the queued jobs that wait for a network may run. */
    private void networkUp() {
        try {
            // WorkManager tags each request with its worker class name, so this finds every
            // UniversalWorker job. Those still ENQUEUED are waiting on constraints, and the test
            // driver marks them as met so they can run.
            for (WorkInfo work : WorkManager.getInstance(context).getWorkInfosByTag(UniversalWorker.class.getName()).get())
                if (work.getState() == WorkInfo.State.ENQUEUED)
                    androidx.work.testing.WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
        } catch (Exception e) {
            // The futures' checked exceptions are wrapped, so a lookup failure stops the wait
            // instead of being ignored.
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits for the condition while the device goes on: online, FCM's intents delivered, and the
     * main looper's clock moving on with the wait (the app debounces and delays on it).
     */
    private void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each poll takes these steps in order: pending FCM intents go out first, then 25 ms of
        // main-looper time let their results post, then the condition is read.
        waitFor(() -> {
            deliverToMessagingService();
            org.robolectric.shadows.ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** Starts the app's messaging service for each intent FCM handed to it (the system's part). */
    private void deliverToMessagingService() {
        // Releasing queued jobs first means a job that a previous service start enqueued can run
        // in this same poll.
        networkUp();
        // Started services are drained one at a time until the shadow returns null, so each intent
        // is delivered once.
        for (Intent intent; (intent = shadowOf((Application) context).getNextStartedService()) != null; ) {
            // Intents for any other service, or with no explicit component, are skipped and not
            // started.
            if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(FcmDataService.class.getName()))
                continue;
            // Flags 0 and start id 1 are passed for every delivery. The service object is new each
            // time, as the system may do.
            Robolectric.buildService(FcmDataService.class, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Waits for the Task and rethrows its own exception on failure, so a server error appears as
     * the test's failure cause instead of a generic assertion.
     */
    private static <T> T outcome(Task<T> task) throws Exception {
        waitFor(task::isComplete);
        // Guards against the wait having returned before completion, where getResult would throw
        // an IllegalStateException that says less.
        assertTrue("task did not finish", task.isComplete());
        if (!task.isSuccessful()) throw task.getException();
        return task.getResult();
    }

    /** The camera list the monitor screen shows, as MonitorViewModel publishes it. */
    private static final class CameraList {
        /**
         * LinkedHashMaps keep the order in which the view model listed the cameras. A repeated
         * cameraId keeps only its last entry.
         */
        final Map<String, CameraDataChange> own = new LinkedHashMap<>();
        final Map<String, CameraDataChange> shared = new LinkedHashMap<>();

        /**
         * The observer is registered forever and never removed, so the lists follow every
         * publication for the rest of the test.
         */
        CameraList(MonitorViewModel model) {
            model.getCamerasLiveData().observeForever(value -> {
                CamerasState state = (CamerasState) value;
                // Each publication covers one sharing status. Any status other than OWN or SHARED
                // is ignored.
                Map<String, CameraDataChange> target = state.sharedStatus() == CameraItem.SharedStatus.OWN ? own
                        : state.sharedStatus() == CameraItem.SharedStatus.SHARED ? shared : null;
                if (target == null) return;
                // Clearing first makes each publication replace that list as a whole, so a removed
                // camera disappears here as well.
                target.clear();
                for (CameraDataChange change : state.camerasLiveData()) target.put(change.cameraId(), change);
            });
        }
    }

    /**
     * The camera id is read from AppSettings after the job, so the assertion shows that the job
     * itself stored it.
     */
    private String registerCamera() throws Exception {
        assertEquals(WorkInfo.State.SUCCEEDED, runJob(UniversalWorker.TAG_REGISTER_CAMERA).getState());
        String cameraId = AppSettings.getInstance(context).getCameraId();
        assertNotNull(cameraId);
        return cameraId;
    }

    @Test
    public void registeredCameraIsListedByTheMonitorAndFollowsTokenRefresh() throws Exception {
        signIn();
        String cameraId = registerCamera();
        // After camera registration the role value is 1. The later tests expect 2 once the device
        // registers as a monitor.
        assertEquals(1, AppSettings.getInstance(context).getIAm());
        String token = outcome(FirebaseMessaging.getInstance().getToken());

        CameraList list = new CameraList(new MonitorViewModel((Application) context));
        // The list fills only when the Firestore listener fires, so the test waits for the id
        // instead of reading the map at once.
        waitFor(() -> list.own.containsKey(cameraId));
        CameraDataChange camera = list.own.get(cameraId);
        assertNotNull("the monitor's own-camera query shows the registered camera", camera);
        assertEquals("uid-1", camera.cameraData().getUserId());
        assertEquals(Build.MODEL, camera.cameraData().getName());
        assertEquals(token, camera.cameraData().getFbToken());
        // dataFromServer is true, so the entry came from the backend and not only from the local
        // cache.
        assertTrue(camera.dataFromServer());
        assertTrue(list.shared.isEmpty());

        // FCM rotates the token; FcmDataService.onNewToken -> "fbTokenUpdate" stores it
        String newToken = FirebaseMessaging.getInstance().rotateTokenStandIn();
        // Both conditions are needed. The camera document must show the new token and
        // FbTokenHelper must report it stored, since the listing can update before the local flag
        // is set or after it.
        waitUntil(() -> {
            CameraDataChange c = list.own.get(cameraId);
            return c != null && newToken.equals(c.cameraData().getFbToken()) && FbTokenHelper.isFbTokenStored(context);
        });
        assertEquals(newToken, list.own.get(cameraId).cameraData().getFbToken());
        assertTrue(FbTokenHelper.isFbTokenStored(context));

        // registering again keeps the same camera document
        assertEquals(cameraId, registerCamera());
        // A second registration that made a new document would give two own cameras here.
        waitFor(() -> list.own.size() == 1);
        assertEquals(1, list.own.size());
    }

    @Test
    public void cameraMessageReachesTheMonitorsNotification() throws Exception {
        signIn();
        String cameraId = registerCamera();
        assertEquals(WorkInfo.State.SUCCEEDED, runJob(UniversalWorker.TAG_REGISTER_MONITOR).getState());
        assertEquals(2, AppSettings.getInstance(context).getIAm());
        assertNotNull(AppSettings.getInstance(context).getMonitorId());

        // The permission is granted before the message goes out, so the notification posted on
        // delivery is not blocked.
        shadowOf((Application) context).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // the camera reports overheating to the monitors of its users, as CameraThread does
        JSONObject json = new JSONObject().put("objType", "batteryOverheat").put("cameraId", cameraId)
                .put("battTemp", 52).put("overheated", true).put("increasing", true);
        JSONObject reply = outcome(NetWheel.getInstance(context).sendToCallable("jsonForMonitorsC", json));
        // One message sent matches the single monitor that registerCamera and TAG_REGISTER_MONITOR
        // set up for this user.
        assertEquals(1, reply.getInt("sent"));

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification arrives only after FCM's intent reaches FcmDataService, which waitUntil
        // delivers on each poll.
        waitUntil(() -> {
            return !shadowOf(nm).getAllNotifications().isEmpty();
        });
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertFalse("AppNotifications showed the overheat notification", shown.isEmpty());
        StringBuilder texts = new StringBuilder();
        // Titles and texts of all notifications are joined, so the camera name may appear in
        // either part of any of them.
        for (Notification n : shown)
            texts.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(' ').append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(texts.toString(), texts.toString().contains(Build.MODEL));
    }

    @Test
    public void callablesAnswerTheCallerOrReportItsErrors() throws Exception {
        signIn();
        String cameraId = registerCamera();
        NetWheel wheel = NetWheel.getInstance(context);

        // the widget's existence check and switch of all cameras (Widget, ConnectionInfoActivity)
        JSONObject exists = outcome(wheel.sendToCallable("cameraExistance",
                new JSONObject().put("objType", "cameraExists").put("cameraId", cameraId)));
        // The camera registered above is reported as existing under the signed-in user.
        assertTrue(exists.getBoolean("exists"));
        assertEquals("", exists.getString("result"));
        JSONObject off = outcome(wheel.sendToCallable("cameraExistance",
                new JSONObject().put("objType", "turnMotionAllCameras").put("motion", false)));
        // Exactly one camera is switched, the one registered in this test.
        assertEquals(1, off.getInt("cameras"));
        // Index 1 is the second cameraExistance call, the turnMotionAllCameras request, and it was
        // made as the signed-in user.
        assertEquals("uid-1", FunctionsServer.calls("cameraExistance").get(1).uid);

        // the owner's sharing list (SharingActivity reads "sharings" and "invitations")
        JSONObject sharings = outcome(wheel.sendToCallable("sharings",
                new JSONObject().put("objType", "getAllSharings").put("cameraId", cameraId)));
        assertEquals(0, sharings.getJSONArray("sharings").length());
        assertEquals(0, sharings.getJSONArray("invitations").length());

        // a refusal comes back as the server's error code
        Exception refused = failure(wheel.sendToCallable("sharings",
                new JSONObject().put("objType", "getAllSharings").put("cameraId", "no-such-camera")));
        // A server-side refusal becomes a NetWheelException carrying ERROR_SERVER_RESPONSE_ERROR,
        // with the server's error code as the message.
        assertEquals(NetWheel.ERROR_SERVER_RESPONSE_ERROR, ((NetWheel.NetWheelException) refused).getErrorCode());
        assertEquals("camera_not_found", refused.getMessage());

        // after sign-out no call goes out
        outcome(AuthUI.getInstance().signOut(context));
        assertNull(AppSettings.getInstance(context).getUserId());
        // The call count taken before and after shows the request is stopped before it reaches the
        // functions server at all.
        int before = FunctionsServer.calls().size();
        Exception signedOut = failure(wheel.sendToCallable("cameraExistance", new JSONObject().put("objType", "cameraExists")));
        assertEquals(NetWheel.ERROR_USER_NOT_LOGGED_IN, ((NetWheel.NetWheelException) signedOut).getErrorCode());
        assertEquals(before, FunctionsServer.calls().size());
    }

    /**
     * The counterpart of outcome: it asserts the Task failed and returns the exception for the
     * test to inspect.
     */
    private static Exception failure(Task<?> task) throws Exception {
        waitFor(task::isComplete);
        assertTrue(task.isComplete());
        assertFalse("the call should fail", task.isSuccessful());
        return task.getException();
    }

    @Test
    public void userRecordAfterSignInBringsTheCountryClaimIntoTheIdToken() throws Exception {
        signIn();
        registerCamera();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // getIdToken(false) returns the cached token, so this is the token from before any claim
        // change.
        String before = outcome(auth.getCurrentUser().getIdToken(false)).getToken();
        // The validation answer is set to country CZ, not forbidden. The later case passes XX with
        // true.
        FunctionsServer.setInitialValidation("CZ", false);
        WorkInfo done = runJob(UniversalWorker.TAG_AFTER_SCREEN_SLIDE);
        assertEquals(WorkInfo.State.SUCCEEDED, done.getState());
        // -100 is only the default when the key is missing, so the job must really have written
        // result code 0.
        assertEquals(0, done.getOutputData().getInt("resultCode", -100));
        assertEquals(1, FunctionsServer.calls("initialValidation").size());

        // The backend's "updateAccountToken" makes FcmDataService refresh the id token
        waitUntil(() -> "CZ".equals(auth.getCurrentUser().getIdToken(false).getResult().getClaims().get("country")));
        assertEquals("updateAccountToken", FunctionsServer.messages().get(0).json.getString("objType"));
        com.google.firebase.auth.GetTokenResult token = outcome(auth.getCurrentUser().getIdToken(false));
        assertEquals("CZ", token.getClaims().get("country"));
        // A new token string shows a real refresh, not the cached one being reread.
        assertFalse(before.equals(token.getToken()));
        assertEquals("password", token.getSignInProvider());
        assertEquals(WorkInfo.State.SUCCEEDED, runJob(UniversalWorker.TAG_ID_TOKEN_REFRESH).getState());

        // a forbidden country stops the flow
        cz.renrotix.securitycamera.stub.Backend.signIn("uid-2", "other@example.com", "google.com");
        FunctionsServer.setInitialValidation("XX", true);
        WorkInfo refused = runJob(UniversalWorker.TAG_AFTER_SCREEN_SLIDE);
        assertEquals(WorkInfo.State.FAILED, refused.getState());
        // The job fails with result code -2 for the forbidden country, against 0 on success above.
        assertEquals(-2, refused.getOutputData().getInt("resultCode", -100));

        // without a user the refresh job fails
        outcome(AuthUI.getInstance().signOut(context));
        assertEquals(WorkInfo.State.FAILED, runJob(UniversalWorker.TAG_ID_TOKEN_REFRESH).getState());
    }

    @Test
    public void eventLogsUploadedByTheCameraAreListedAndDownloadedByTheMonitor() throws Exception {
        signIn();
        String cameraId = registerCamera();
        // the camera logs an event (a switch-on request) into today's event log
        unnamed.EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 1);
        // Registering as a monitor after the camera lets the same device play both ends of the log
        // request.
        assertEquals(WorkInfo.State.SUCCEEDED, runJob(UniversalWorker.TAG_REGISTER_MONITOR).getState());
        String monitorId = AppSettings.getInstance(context).getMonitorId();

        // the monitor's event-log screen asks the camera for its logs
        Intent open = new Intent(context, cz.renrotix.securitycamera.monitor.CamPrefEventsDaysActivity.class)
                .putExtra("cz.renrotix.securitycamera.cameraId", cameraId)
                .putExtra("cz.renrotix.securitycamera.cameraName", Build.MODEL)
                .putExtra("cz.renrotix.securitycamera.cameraOnAndOnline", true);
        org.robolectric.android.controller.ActivityController<cz.renrotix.securitycamera.monitor.CamPrefEventsDaysActivity> screen =
                Robolectric.buildActivity(cz.renrotix.securitycamera.monitor.CamPrefEventsDaysActivity.class, open).setup();
        // The screen sends its request on setup. Waiting for the first jsonForCameraC call
        // captures that request.
        waitFor(() -> !FunctionsServer.calls("jsonForCameraC").isEmpty());
        JSONObject ask = FunctionsServer.calls("jsonForCameraC").get(0).data;
        assertEquals("sendEventLogs", ask.getString("objType"));
        assertEquals(monitorId, ask.getString("monitorId"));

        // the camera's answer to "sendEventLogs": upload, then "eventLogsReady" to that monitor
        unnamed.EventLogUploader.getInstance(context).runUploadJob(ask.getString("monitorId"));
        java.io.File dir = unnamed.CameraUtils.getMonitorEventLogDir(context, cameraId);
        waitUntil(() -> {
            java.io.File[] files = dir.listFiles();
            // Both the downloaded file and the toast are awaited, since the toast comes after the
            // download finishes.
            return files != null && files.length > 0 && org.robolectric.shadows.ShadowToast.getLatestToast() != null;
        });
        assertEquals(1, FunctionsServer.calls("jsonForMonitorC").size());
        java.io.File[] downloaded = dir.listFiles();
        assertNotNull(downloaded);
        assertEquals(1, downloaded.length);
        // Eight digits and .log: one file per day, named after the event log's date.
        assertTrue(downloaded[0].getName().matches("\\d{8}\\.log"));
        String text = new String(java.nio.file.Files.readAllBytes(downloaded[0].toPath()));
        // The event written above appears in the log line as its two values separated by
        // semicolons.
        assertTrue(text, text.contains(";3;1"));
        assertEquals(context.getString(unnamed.StringResources.pref_cam_event_logs_updated),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The activity is torn down so its listeners do not carry into later tests.
        screen.pause().stop().destroy();
    }

    @Test
    public void cameraAlertReachesTheMonitorsDayListAndNotification() throws Exception {
        signIn();
        String cameraId = registerCamera();
        assertEquals(WorkInfo.State.SUCCEEDED, runJob(UniversalWorker.TAG_REGISTER_MONITOR).getState());
        shadowOf((Application) context).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);

        // the monitor watches the camera's days of alerts
        cz.renrotix.securitycamera.monitor.AlarmMediaViewModel alerts = new cz.renrotix.securitycamera.monitor.AlarmMediaViewModel(
                (Application) context, cameraId, "uid-1", AppSettings.getInstance(context).getAppVersionCode(), false, false, false, null);
        Map<String, Integer> days = new HashMap<>();
        // Every publication overwrites the count of each listed day, so days keeps the latest
        // count per day id.
        alerts.getDaysLiveData().observeForever(result -> {
            for (cz.renrotix.securitycamera.monitor.TypedMediaSummary day : result.alarmDaysLiveData) days.put(day.getId(), day.getCount());
        });
        alerts.startListeningDays(com.google.firebase.Timestamp.now());

        // the camera (its own thread) stores an alert image: file, upload and alert record
        AppSettings.getInstance(context).setIAm(1);
        unnamed.CameraStorage storage = new unnamed.CameraStorage(context, unnamed.CameraStates.getInstance(context), null, Build.MODEL);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, jpeg);
        String timeStamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US).format(new java.util.Date());
        // The alert is stored on its own thread, so the main looper stays free to run the
        // listeners the wait below relies on.
        Thread camera = new Thread(() -> storage.saveAndStoreAlarmImage(jpeg.toByteArray(),
                android.graphics.Bitmap.createBitmap(32, 24, android.graphics.Bitmap.Config.ARGB_8888), timeStamp,
                new unnamed.AlarmDataCodec.ImageAlarmData("32x24", "2x2", 50, new int[]{50, 10, 0, 80}, false, false, false, false), null));
        camera.start();
        // The first eight characters of the yyyyMMdd_HHmmss stamp are the day, the id the day list
        // uses.
        String day = timeStamp.substring(0, 8);
        // (FCM's intents wait until this device is the monitor again)
        waitFor(() -> {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            return !camera.isAlive() && Integer.valueOf(1).equals(days.get(day)) && !FunctionsServer.messages().isEmpty();
        });
        // finish is called only after the thread ends and the alert is counted.
        storage.finish();
        assertEquals("the monitor's day list counts the alert", Integer.valueOf(1), days.get(day));

        // the backend announces it to the monitor; as monitor the device notifies the user
        AppSettings.getInstance(context).setIAm(2);
        assertEquals("alarmImage", FunctionsServer.messages().get(0).json.getString("objType"));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Now waitUntil delivers the held FCM intent, and the device in the monitor role raises
        // the unseen count and posts a notification.
        waitUntil(() -> {
            return unnamed.AppNotifications.getCameraUnseen(context, cameraId) == 1 && !shadowOf(nm).getAllNotifications().isEmpty();
        });
        assertEquals(1, unnamed.AppNotifications.getCameraUnseen(context, cameraId));
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void remoteConfigPublishedOnTheServerIsUsedAfterTheAppFetchesIt() throws Exception {
        unnamed.AppConfig config = unnamed.AppConfig.getInstance();
        // The current value is read before publishing, so the expected value is derived from it: a
        // limit of 10, for example, should become 15.
        int limit = config.HD_VIDEO_LIMIT_FREE();
        // the developers publish a new value in the console
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.publishStandIn(
                java.util.Collections.singletonMap("HD_VIDEO_LIMIT_FREE", String.valueOf(limit + 5)));
        assertEquals("the app keeps its values until it fetches", limit, config.HD_VIDEO_LIMIT_FREE());
        // Only this explicit fetch brings the published value into the app, as the assertion just
        // before it shows.
        config.fetchFirebaseConstants();
        waitFor(() -> config.HD_VIDEO_LIMIT_FREE() == limit + 5);
        assertEquals(limit + 5, config.HD_VIDEO_LIMIT_FREE());
    }
}
