/*
 * Robolectric tests that drive the monitor side of the app end to end against in-process backend
 * fakes. Each test first seeds a signed-in monitor user and, where needed, camera documents in
 * Firestore. It then starts activities, hands FCM messages to FcmDataService or calls receivers
 * directly, and checks what comes out: function calls and camera-token messages recorded by
 * FunctionsServer, posted notifications, toasts, started activities and Firestore documents. Most
 * app work finishes asynchronously, so assertions follow waitFor polls or main-looper idling.
 * DeviceGeofencing.added is static and outlives a test, so the tests that read it clear it first.
 */
package cz.renrotix.securitycamera.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.location.Geofence;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import cz.renrotix.securitycamera.BootAutoStart;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import com.google.firebase.storage.FirebaseStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import cz.renrotix.securitycamera.AppTestBase;
import cz.renrotix.securitycamera.MainActivity;
import cz.renrotix.securitycamera.R;
import cz.renrotix.securitycamera.Widget;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.FcmDataService;
import cz.renrotix.securitycamera.entree.DecideActivity;
import cz.renrotix.securitycamera.entree.ScreenSlideActivity;
import cz.renrotix.securitycamera.stub.FunctionsServer;
import cz.renrotix.securitycamera.utils.BoxCameraOff;
import cz.renrotix.securitycamera.webrtc.MonRtcCallActivity;
import cz.renrotix.securitycamera.webrtc.MonRtcDemoActivity;
import unnamed.AppNotifications;
import unnamed.CameraUtils;
import unnamed.GeofenceManager;
import unnamed.LayoutRes;
import unnamed.ViewIds;

/**
 * Monitor home and its background jobs, from the program's start: a signed-in monitor user (iAm 2,
 * its "monitors" document) with an own and a shared camera registered in the backend.
 */
@Config(shadows = MonitorTest.DeviceGeofencing.class, instrumentedPackages = "com.google.android.gms.location")
public class MonitorTest extends AppTestBase {

    /** The device's geofencing service (Play services, which this JVM lacks): keeps the fences it is given. */
    @Implements(LocationServices.class)
    public static class DeviceGeofencing {
        /**
         * Request ids of every fence handed to addGeofences, in call order. The list is
         * synchronized so that adds from the app's threads and the test's reads share one lock.
         * Removals are never recorded here, so a removed fence's id stays in the list until a test
         * clears it.
         */
        static final List<String> added = Collections.synchronizedList(new ArrayList<>());

        /**
         * Replaces LocationServices.getGeofencingClient, so the app receives the proxy below
         * instead of a Play services client, whatever context it passes.
         */
        @Implementation
        protected static GeofencingClient getGeofencingClient(Context context) {
            // Every interface method goes through one handler and gets back an already completed
            // Task with a null result, so the app's success listeners run at once. Only
            // addGeofences leaves a trace.
            return (GeofencingClient) Proxy.newProxyInstance(GeofencingClient.class.getClassLoader(),
                    new Class<?>[]{GeofencingClient.class}, (proxy, method, args) -> {
                        if (method.getName().equals("addGeofences")) {
                            // args[0] is taken as the GeofencingRequest, the first parameter of
                            // addGeofences. Each fence's request id is the camera id the app used,
                            // for example "cam-own".
                            for (Geofence fence : ((GeofencingRequest) args[0]).getGeofences()) added.add(fence.getRequestId());
                        }
                        return Tasks.forResult(null);
                    });
        }
    }

    /**
     * Firestore document id of the user's own camera; it is also the id expected on geofences,
     * commands and preview extras.
     */
    private static final String OWN = "cam-own";
    /**
     * Document id of the camera owned by "uid-2" and shared with "uid-1".
     */
    private static final String SHARED = "cam-shared";
    /**
     * The hotImage value in each camera's status. The fullHotImage test expects this value back in
     * the broadcast extra and in the gallery file name "img_<value>_l.jpg".
     */
    private static final String HOT_IMAGE = "20261214_050000";

    // ------------------------------------------------------------------ set-up

    /** The signed-in user registered as monitor "mon-1", as registerMonitor leaves it. */
    private void monitorUser() {
        // signIn comes from AppTestBase. POST_NOTIFICATIONS is granted so the notification tests
        // can observe posts on platforms where it is a runtime permission.
        signIn();
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Map<String, Object> monitor = new HashMap<>();
        monitor.put("userId", "uid-1");
        // getResult is read without waiting, so the messaging token task must already be complete
        // at this point, or the call throws.
        monitor.put("fbToken", FirebaseMessaging.getInstance().getToken().getResult());
        monitor.put("model", Build.MODEL);
        monitor.put("created", Timestamp.now());
        db().collection("monitors").document("mon-1").set(monitor);
        // The stored monitor id is what later shows up as "monitorId" in the function calls the
        // tests assert on, and what changeToCameraOpensModeChange expects to be cleared.
        AppSettings.getInstance(context).setMonitorId("mon-1");
    }

    /** The user's own camera "Garden" and camera "Shop" of another user shared with them. */
    private void withCameras(long heartBeatAgoMs) {
        // The own camera has userId "uid-1" and a null sharings field, so its box hides the
        // shared-by label.
        db().collection("cameras").document(OWN).set(camera("uid-1", null, "Garden", heartBeatAgoMs));
        // The shared camera belongs to "uid-2" and lists "uid-1" in its sharings map with true.
        // Its owner field supplies the name in the box's shared-by label.
        db().collection("cameras").document(SHARED).set(camera("uid-2", Collections.singletonMap("uid-1", true), "Shop", heartBeatAgoMs));
    }

    /** A camera document as registerCamera writes it, with the settings and status the camera keeps there. */
    private static Map<String, Object> camera(String userId, Map<String, Object> sharings, String name, long heartBeatAgoMs) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("turnedOn", true);
        settings.put("cameraNo", 0);
        Map<String, Object> status = new HashMap<>();
        status.put("on", true);
        status.put("online", true);
        // The heartbeat is the current wall time minus heartBeatAgoMs. With 0 the camera looks
        // fresh; with 3,600,000 (one hour) it is older than three 5-minute hot-image rounds, as
        // the silent-camera test needs.
        status.put("heartBeat", new Timestamp(new Date(System.currentTimeMillis() - heartBeatAgoMs)));
        status.put("hotImage", HOT_IMAGE);
        status.put("utcOffset", 3600000);
        status.put("appCode", 250);
        status.put("appVer", "2.50");
        status.put("battScore", "CHARGING");
        status.put("battLevel", 80);
        Map<String, Object> cam = new HashMap<>();
        cam.put("userId", userId);
        // Each camera's messaging token is derived from its name, for example "token-Garden",
        // which is how lastMessageTo finds the messages sent to one camera.
        cam.put("fbToken", "token-" + name);
        cam.put("name", name);
        // The own camera gets the signed-in user's address as owner and the shared one a display
        // name. monitorHomeListsOwnAndSharedCameras checks that the shared box shows that display
        // name.
        cam.put("owner", "uid-1".equals(userId) ? "user@example.com" : "Anna");
        cam.put("created", Timestamp.now());
        cam.put("model", "Pixel 7");
        cam.put("manufacturer", "Google");
        cam.put("sharings", sharings);
        cam.put("settings", settings);
        cam.put("status", status);
        return cam;
    }

    private static FirebaseFirestore db() {
        return FirebaseFirestore.getInstance();
    }

    /** Starts the app as the launcher does and follows it to the monitor home. */
    private MonitorActivity openMonitor() {
        // MainActivity decides where a signed-in monitor goes. The assertion fails fast if it
        // routed anywhere else, for example to the delay screen.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MonitorActivity.class.getName(), next.getComponent().getClassName());
        // MonitorActivity is built from the very intent MainActivity started, so any extras it
        // carries reach the monitor home.
        return Robolectric.buildActivity(MonitorActivity.class, next).setup().get();
    }

    /** Lays the activity out on a tall phone screen, so that the list binds all its boxes. */
    private static void layout(Activity a) {
        // The RecyclerView creates child views only after a measure and layout pass. Without this,
        // box would see no children and always return null.
        View root = a.getWindow().getDecorView();
        // The 1080 by 6000 pixel exact size is tall enough that every camera box in these tests
        // gets bound, not only the first screenful.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 6000);
    }

    /** The camera box showing the camera of this name, or null. */
    private static View box(MonitorActivity a, String name) {
        // Layout runs again on every lookup, so items bound after a Firestore update appear as
        // children.
        layout(a);
        RecyclerView list = a.findViewById(ViewIds.mon_recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Children without a name view are skipped instead of failing the lookup.
            TextView nameView = child.findViewById(ViewIds.monitor_device_name);
            if (nameView != null && name.equals(nameView.getText().toString())) return child;
        }
        return null;
    }

    private static View waitForBox(MonitorActivity a, String name) throws InterruptedException {
        // waitFor only reports a condition, so the box is looked up once more after it. The
        // assertion names the missing camera if the box never appeared.
        waitFor(() -> box(a, name) != null);
        View box = box(a, name);
        assertNotNull("box of " + name, box);
        return box;
    }

    private static CameraItem item(MonitorActivity a, String cameraId) {
        // Reads the activity's item list directly, not the views. Non-camera entries are skipped,
        // and null is returned when no item has this camera id.
        for (Object li : MonitorActivity.getItems(a)) {
            if (li instanceof CameraItem && cameraId.equals(((CameraItem) li).getCameraId())) return (CameraItem) li;
        }
        return null;
    }

    private static void tap(View v) {
        // The events go through dispatchTouchEvent, so the view's own touch handling decides what
        // a tap does. A DOWN and an UP 40 ms apart at (5, 5) count as a short tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** A finger drawn across most of the view's width; the box plays its press animation after it. */
    private static void swipe(View v) {
        long t = SystemClock.uptimeMillis();
        // The finger moves along the vertical middle of the view. On a view 1000 pixels wide it
        // goes down at x 10, moves to 300 and 800, and lifts at 800, all within 90 ms.
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, v.getWidth() * 0.3f, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, v.getWidth() * 0.8f, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, v.getWidth() * 0.8f, y, 0));
        // Half a second of main-looper time lets the press animation and the confirmation dialog
        // that follows it run before the test reads the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void clickDialogButton(int which) {
        // ShadowDialog.getLatestDialog returns the most recently shown dialog, so in a chain of
        // dialogs this clicks in the newest one. The button constants are
        // AlertDialog.BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        // Idling runs the work that the click handler posts to the main thread, such as opening
        // the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String startedClass(Activity a) {
        // getNextStartedActivity removes the intent it returns, so consecutive calls read
        // consecutive starts. The method returns null when nothing else was started.
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The first call of this Cloud Function whose data has this objType, waiting for it. */
    private static JSONObject waitForCall(String function, String objType) throws InterruptedException {
        // The lambda cannot assign a local variable, so the matching data leaves it through an
        // AtomicReference.
        AtomicReference<JSONObject> found = new AtomicReference<>();
        waitFor(() -> {
            // Every poll scans all recorded calls of the function, and the first one with a
            // matching objType wins. For example, if jsonForCameraC received "switchOff" and then
            // "switchOn", asking for "switchOn" skips the first call.
            for (FunctionsServer.Call c : FunctionsServer.calls(function)) {
                if (objType.equals(c.data.optString("objType"))) {
                    found.set(c.data);
                    return true;
                }
            }
            return false;
        });
        // A timeout leaves the reference empty, and this assertion reports the function and
        // objType that never arrived.
        assertNotNull(function + " " + objType + " was not called", found.get());
        return found.get();
    }

    /** Hands a backend message to the app's messaging service, as FCM does. */
    private void fcm(String json) throws Exception {
        Map<String, String> data = new HashMap<>();
        // The app reads its payload from the single "jsonData" data entry as a JSON string.
        data.put("jsonData", json);
        RemoteMessage message = new RemoteMessage.Builder("mon-token").setData(data).build();
        // A freshly created service handles each message, so no state carries over in the service
        // object between messages.
        FcmDataService service = Robolectric.buildService(FcmDataService.class).create().get();
        service.onMessageReceived(message);
        // Idling runs whatever the service posted to the main thread, such as notifications or
        // toasts, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A monitor user with location permissions gets the own camera's location from the backend. */
    private void ownCameraLocated() throws Exception {
        monitorUser();
        // Fine and background location are both granted so that the location message can lead to
        // geofence registration.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The static list still holds fences from earlier tests, so it is emptied before this
        // message adds the own camera's fence.
        DeviceGeofencing.added.clear();
        fcm("{\"objType\":\"locationChanged\",\"cameraId\":\"cam-own\",\"cameraName\":\"Garden\",\"acc\":15,"
                + "\"lat\":50.08,\"lon\":14.42}");
    }

    /** A camera's new location adds its geofence, which a reboot registers again. */
    @Test
    public void cameraLocationAddsAGeofenceThatIsRestoredAfterBoot() throws Exception {
        ownCameraLocated();
        // The fence arrives asynchronously after the message, so the test waits for the first add.
        waitFor(() -> !DeviceGeofencing.added.isEmpty());
        assertEquals(Collections.singletonList("cam-own"), DeviceGeofencing.added);

        // added was not cleared before the boot broadcast, so the re-registration appears as a
        // second "cam-own" entry after the first.
        new BootAutoStart().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> DeviceGeofencing.added.size() > 1);
        assertEquals(Arrays.asList("cam-own", "cam-own"), DeviceGeofencing.added);
    }

    /** The geofence of one camera removed (its location unknown), a reboot registers the other camera's again. */
    @Test
    public void geofencesLeftAfterARemovalAreRestoredAfterBoot() throws Exception {
        ownCameraLocated();
        fcm("{\"objType\":\"locationChanged\",\"cameraId\":\"cam-shared\",\"cameraName\":\"Shop\",\"acc\":15,"
                + "\"lat\":49.19,\"lon\":16.61}");
        // The test waits until the shared camera's fence is recorded at exactly these coordinates,
        // so the next message cannot race with it.
        waitFor(() -> GeofenceManager.getInstance(context).isLocationRegistered(SHARED, 49.19, 16.61));
        // A message with accuracy -1 and no coordinates is expected to drop the own camera's
        // registration, which the following wait checks.
        fcm("{\"objType\":\"locationChanged\",\"cameraId\":\"cam-own\",\"cameraName\":\"Garden\",\"acc\":-1}");
        waitFor(() -> !GeofenceManager.getInstance(context).isLocationRegistered(OWN, 50.08, 14.42));

        // the phone restarts: the app's geofences come from its preferences again
        java.lang.reflect.Field instance = GeofenceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Only adds made by the boot receiver should count, so the fences from the earlier
        // messages are cleared first.
        DeviceGeofencing.added.clear();
        new BootAutoStart().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> !DeviceGeofencing.added.isEmpty());
        assertEquals(Collections.singletonList(SHARED), DeviceGeofencing.added);
    }

    /** The device is online: the test WorkManager starts the queued monitor work that waits for the network. */
    private void networkReady() throws Exception {
        // Looks up monitor work by the MonitorWorker class-name tag. Only work still ENQUEUED,
        // that is held back by its constraints, is released. Running or finished work is left
        // alone, so callers must first send the message that enqueues the work.
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag(MonitorWorker.class.getName()).get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(info.getId());
            }
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Texts of the posted notifications (group summaries have none). */
    private List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        // Notifications without EXTRA_TEXT are skipped. Each remaining one becomes "title: text",
        // for example "Garden: " followed by the alarm text.
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (text != null) texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + text);
        }
        return texts;
    }

    private static JSONObject lastMessageTo(String token) {
        JSONObject last = null;
        // Every recorded message is scanned and a later one overwrites an earlier one, so this
        // returns the newest message for the token, or null if there is none.
        for (FunctionsServer.Message m : FunctionsServer.messages()) {
            if (token.equals(m.token)) last = m.json;
        }
        return last;
    }

    // ------------------------------------------------------------------ jobs

    /** The monitor home lists the own and the shared camera and asks the cameras for hot images. */
    @Test
    public void monitorHomeListsOwnAndSharedCameras() throws Exception {
        monitorUser();
        withCameras(0);
        MonitorActivity a = openMonitor();

        // Both boxes must be bound before their shared-by labels are compared.
        View own = waitForBox(a, "Garden");
        View shared = waitForBox(a, "Shop");
        assertEquals(View.GONE, own.findViewById(ViewIds.mon_shared_by).getVisibility());
        TextView sharedBy = shared.findViewById(ViewIds.mon_shared_by);
        assertEquals(View.VISIBLE, sharedBy.getVisibility());
        assertEquals(context.getString(R.string.mon_shared_by, "Anna"), sharedBy.getText().toString());
        // The first recorded sendHotImageC call must carry the monitor's id.
        assertEquals("mon-1", waitForCallData("sendHotImageC").optString("monitorId"));
        // the hot-image order reached both cameras
        assertEquals("sendHotImage", lastMessageTo("token-Garden").optString("objType"));
        assertEquals("sendHotImage", lastMessageTo("token-Shop").optString("objType"));
    }

    private static JSONObject waitForCallData(String function) throws InterruptedException {
        // Returns the data of the first call of the function after waiting for at least one call.
        // The assertion names the function if none came.
        waitFor(() -> !FunctionsServer.calls(function).isEmpty());
        assertFalse(function + " was not called", FunctionsServer.calls(function).isEmpty());
        return FunctionsServer.calls(function).get(0).data;
    }

    /** The box buttons, each showing its word, open alerts, live view, settings and the hot image; power off and on go to the camera. */
    @Test
    public void cameraBoxActionsOpenScreensAndSwitchCamera() throws Exception {
        monitorUser();
        withCameras(0);
        MonitorActivity a = openMonitor();
        View own = waitForBox(a, "Garden");
        // the icon-only buttons show a word on their placeholder, not a plain square
        for (int button : new int[]{ViewIds.monitor_btn_alerts, ViewIds.monitor_btn_video, ViewIds.monitor_btn_power_on}) {
            // Reads every pixel of each button's placeholder bitmap. A plain fill gives one or two
            // colours; a word drawn on it adds more, so more than two distinct values are
            // required.
            Bitmap art = ((BitmapDrawable) ((ImageView) own.findViewById(button)).getDrawable()).getBitmap();
            int[] pixels = new int[art.getWidth() * art.getHeight()];
            art.getPixels(pixels, 0, art.getWidth(), 0, 0, art.getWidth(), art.getHeight());
            assertTrue("a word on the fill", Arrays.stream(pixels).distinct().count() > 2);
        }

        // Each click is checked straight away with startedClass, which consumes that start before
        // the next click.
        own.findViewById(ViewIds.monitor_btn_alerts).performClick();
        assertEquals(AlertsActivity.class.getName(), startedClass(a));
        own.findViewById(ViewIds.monitor_btn_video).performClick();
        assertEquals(MonRtcCallActivity.class.getName(), startedClass(a));
        own.findViewById(ViewIds.monitor_btn_setting).performClick();
        assertEquals(CamPreferencesActivity.class.getName(), startedClass(a));
        // The hot image is tapped with raw touch events. Its preview intent must carry the camera
        // id under the app's "cameraId" extra key.
        tap(own.findViewById(ViewIds.mon_hot_image));
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals(PreviewHotActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(OWN, preview.getStringExtra("cz.renrotix.securitycamera.cameraId"));

        // power off by the swipe across the hot image, confirmed in the dialog
        swipe(own.findViewById(ViewIds.mon_hot_image));
        TextView question = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog text includes the camera's name as stored in its document.
        assertEquals("Switch off the camera Garden?", question.getText().toString());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Confirming the dialog is expected to send a "switchOff" command to jsonForCameraC for
        // the own camera.
        assertEquals(OWN, waitForCall("jsonForCameraC", "switchOff").optString("cameraId"));
        // the camera reports itself off; its box offers power on
        db().collection("cameras").document(OWN).update("status.on", false);
        // The box is fetched again on every poll, because the list rebinds after the document
        // update and the view held earlier may no longer be the one shown.
        waitFor(() -> box(a, "Garden").findViewById(ViewIds.monitor_btn_power_on).getVisibility() == View.VISIBLE);
        box(a, "Garden").findViewById(ViewIds.monitor_btn_power_on).performClick();
        JSONObject on = waitForCall("jsonForCameraC", "switchOn");
        // The "switchOn" command carries turnedOn true and is also delivered to the camera's
        // token.
        assertTrue(on.optBoolean("turnedOn"));
        assertEquals("switchOn", lastMessageTo("token-Garden").optString("objType"));
    }

    /** Alarm, battery and bye messages of a camera become notifications while no screen shows them. */
    @Test
    public void cameraMessagesPostNotifications() throws Exception {
        monitorUser();
        withCameras(0);

        // No activity is open during these messages, so each of the five should end up as a
        // notification rather than a toast.
        fcm("{\"objType\":\"alarmImage\",\"cameraId\":\"cam-own\",\"cameraName\":\"Garden\",\"timeStamp\":\"20261214_051000\"}");
        fcm("{\"objType\":\"batteryStatus\",\"cameraId\":\"cam-own\",\"cameraName\":\"Garden\",\"appVersionCode\":250,"
                + "\"battScore\":\"DISCHARGING\",\"battLevel\":80,\"oldBattScore\":\"CHARGING\",\"oldBattLevel\":80}");
        fcm("{\"objType\":\"cameraBye\",\"cameraId\":\"cam-shared\",\"cameraName\":\"Shop\"}");
        fcm("{\"objType\":\"batteryOverheat\",\"cameraId\":\"cam-own\",\"cameraName\":\"Garden\",\"battTemp\":52,\"overheated\":true}");
        fcm("{\"objType\":\"afterLowDisc\",\"cameraId\":\"cam-own\",\"cameraName\":\"Garden\",\"dayDeleted\":\"20261201\",\"location\":\"local\"}");

        List<String> texts = notificationTexts();
        // The alarm text is the quantity string for a count of 1.
        assertTrue(texts.toString(), texts.contains("Garden: " + context.getResources().getQuantityString(R.plurals.notif_alarm, 1, 1)));
        assertTrue(texts.toString(), texts.contains("Garden: " + context.getString(R.string.notif_battery_discharging, 80)));
        assertTrue(texts.toString(), texts.contains("Shop: " + context.getString(R.string.notif_offline)));
        // These two texts are compared against literal English, so the test depends on the default
        // locale resources.
        assertTrue(texts.toString(), texts.contains("Garden: The camera battery is overheating: " + CameraUtils.getLocalTempString(context, 52)));
        assertTrue(texts.toString(), texts.contains("Garden: The camera is low on storage Recordings up to Dec 1, 2026 are deleted"));
    }

    /** "pause detection" on an alarm notification removes it and orders the camera to pause for 30 minutes. */
    @Test
    public void pauseDetectionActionPausesCamera() throws Exception {
        monitorUser();
        withCameras(0);
        fcm("{\"objType\":\"alarmImage\",\"cameraId\":\"cam-own\",\"cameraName\":\"Garden\",\"timeStamp\":\"20261214_051000\"}");
        // Among the posted notifications, the last one that carries actions is taken as the alarm.
        Notification alarm = null;
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            if (n.actions != null && n.actions.length > 0) alarm = n;
        }
        assertNotNull("alarm notification with its action", alarm);
        // The intent saved in the action's PendingIntent is delivered straight to the receiver, as
        // tapping the action would deliver it.
        Intent action = shadowOf(alarm.actions[0].actionIntent).getSavedIntent();

        new NotificationBroadcastReceiver().onReceive(context, action);

        JSONObject pause = waitForCall("jsonForCameraC", "pauseDetection");
        assertEquals(OWN, pause.optString("cameraId"));
        // 1800 seconds is the 30-minute pause.
        assertEquals(1800, pause.optInt("pauseSec"));
        // The action must also remove the alarm notification.
        assertTrue(notificationTexts().isEmpty());
        DocumentSnapshot cam = db().collection("cameras").document(OWN).get().getResult();
        // The pause command marks the camera document by setting status.isSetting.
        assertNotNull(cam.get("status.isSetting"));
    }

    /** An alarm of a camera shared with the user, listed on the monitor home, offers no "pause detection". */
    @Test
    public void sharedCameraAlarmHasNoPauseDetectionAction() throws Exception {
        monitorUser();
        withCameras(0);
        // The monitor home is opened and the shared box waited for before the alarm arrives, which
        // is the "listed on the monitor home" condition of this case.
        waitForBox(openMonitor(), "Shop");
        fcm("{\"objType\":\"alarmImage\",\"cameraId\":\"cam-shared\",\"cameraName\":\"Shop\",\"timeStamp\":\"20261214_051000\"}");
        assertTrue(notificationTexts().toString(), notificationTexts().contains("Shop: " + context.getResources().getQuantityString(R.plurals.notif_alarm, 1, 1)));
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            // Every posted notification, including any group summary, must have no actions.
            assertTrue(n.actions == null || n.actions.length == 0);
        }
    }

    /** A "fullHotImage" message fetches the large hot image, announces it and removes the server copy. */
    @Test
    public void fullHotImageIsFetchedInBackground() throws Exception {
        monitorUser();
        withCameras(0);
        // The large hot image sits under the owner, camera and monitor ids.
        String path = "uid-1/cam-own/mon-1/img_hot_l.jpg";
        FirebaseStorage.getInstance().getReference().child(path).putBytes(new byte[]{1, 2, 3, 4});
        // the gallery (MediaStore) entry the image is written to
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // The same stream is registered for row ids 1 and 2, so whichever of these ids the gallery
        // insert gets, the bytes written to it end up in one buffer.
        for (int id = 1; id <= 2; id++) {
            shadowOf(context.getContentResolver()).registerOutputStream(
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), gallery);
        }
        List<Intent> received = new ArrayList<>();
        // Records the local broadcasts that announce a fetched full hot image.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("cz.renrotix.securitycamera.broadcastFullHotImage"));

        fcm("{\"objType\":\"fullHotImage\",\"cameraId\":\"cam-own\",\"ownerId\":\"uid-1\",\"timeStamp\":\"" + HOT_IMAGE + "\"}");
        // The fetch runs in monitor work that waits for the network, so nothing happens until its
        // constraints are released here.
        networkReady();

        waitFor(() -> !received.isEmpty());
        // Exactly one announcement is expected, carrying the image's timestamp.
        assertEquals(1, received.size());
        assertEquals(HOT_IMAGE, received.get(0).getStringExtra("cz.renrotix.securitycamera.timeStamp"));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, gallery.toByteArray());
        assertEquals("img_" + HOT_IMAGE + "_l.jpg", shadowOf(context.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // Metadata of a deleted storage object cannot be read, so a failed lookup shows the server
        // copy was removed.
        assertFalse(FirebaseStorage.getInstance().getReference().child(path).getMetadata().isSuccessful());
    }

    /** The hot image viewer asks the camera for the full image. */
    @Test
    public void hotImageViewerAsksForFullImage() throws Exception {
        monitorUser();
        withCameras(0);
        MonitorActivity a = openMonitor();
        tap(waitForBox(a, "Garden").findViewById(ViewIds.mon_hot_image));
        Intent preview = shadowOf(a).getNextStartedActivity();
        // The preview screen is built from the intent that the tap on the hot image started.
        PreviewHotActivity p = Robolectric.buildActivity(PreviewHotActivity.class, preview).setup().get();

        p.findViewById(R.id.preview_hot_btn_download).performClick();

        // The download button is expected to ask the camera, through jsonForCameraC, for the full
        // hot image addressed to this monitor.
        JSONObject ask = waitForCall("jsonForCameraC", "sendFullHotImage");
        assertEquals(OWN, ask.optString("cameraId"));
        assertEquals("mon-1", ask.optString("monitorId"));
    }

    /** While a screen with the event receiver is open, a camera's bye shows a toast instead of a notification. */
    @Test
    public void cameraEventsShowToastsOnOpenScreen() throws Exception {
        monitorUser();
        withCameras(0);
        MonitorActivity a = openMonitor();
        tap(waitForBox(a, "Garden").findViewById(ViewIds.mon_hot_image));
        // Setting up the preview screen gives the app an open screen with the event receiver,
        // which turns the next event into a toast.
        Robolectric.buildActivity(PreviewHotActivity.class, shadowOf(a).getNextStartedActivity()).setup();

        fcm("{\"objType\":\"cameraBye\",\"cameraId\":\"cam-own\",\"cameraName\":\"Garden\"}");

        assertEquals("Garden: " + context.getString(R.string.notif_offline), ShadowToast.getTextOfLatestToast());
        // No notification may be posted alongside the toast.
        assertTrue(notificationTexts().isEmpty());
    }

    /** Sign out deletes the monitor document, signs the user out and returns to the intro. */
    @Test
    public void logoutDeletesMonitorAndSignsOut() throws Exception {
        monitorUser();
        MonitorActivity a = openMonitor();
        NavigationView drawer = a.findViewById(ViewIds.navig_drawer_mon);

        // performIdentifierAction returns true only when the menu handled the item. The
        // confirmation dialog it opens is then accepted.
        assertTrue(drawer.getMenu().performIdentifierAction(ViewIds.navig_signout, 0));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        // Sign-out finishes asynchronously, so the test waits until some activity start is pending
        // before consuming it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(ScreenSlideActivity.class.getName(), startedClass(a));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The monitor document must be gone after sign-out.
        assertFalse(db().collection("monitors").document("mon-1").get().getResult().exists());
    }

    /** Deleting the account removes the monitor and the account. */
    @Test
    public void deleteAccountRemovesMonitorAndAccount() throws Exception {
        monitorUser();
        MonitorActivity a = openMonitor();
        NavigationView drawer = a.findViewById(ViewIds.navig_drawer_mon);

        assertTrue(drawer.getMenu().performIdentifierAction(ViewIds.navig_signout, 0));
        // The neutral button opens a second dialog for deleting the account, and the positive
        // button in that newer dialog confirms it. The order matters because clickDialogButton
        // always acts on the latest dialog.
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(ScreenSlideActivity.class.getName(), startedClass(a));
        // After deletion the toast shows the confirmation string and no user remains signed in.
        assertEquals(context.getString(R.string.mon_logout_delete_ok), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(db().collection("monitors").document("mon-1").get().getResult().exists());
    }

    /** Changing to camera mode drops the monitor and opens the mode choice with the camera switch. */
    @Test
    public void changeToCameraOpensModeChange() throws Exception {
        monitorUser();
        MonitorActivity a = openMonitor();
        NavigationView drawer = a.findViewById(ViewIds.navig_drawer_mon);

        assertTrue(drawer.getMenu().performIdentifierAction(ViewIds.navig_change_to_camera, 0));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DecideActivity.class.getName(), next.getComponent().getClassName());
        // The mode choice screen gets 1 in "startModeChange" (0 when absent), and both the monitor
        // document and the stored monitor id must be gone.
        assertEquals(1, next.getIntExtra("startModeChange", 0));
        assertFalse(db().collection("monitors").document("mon-1").get().getResult().exists());
        assertNull(AppSettings.getInstance(context).getMonitorId());
    }

    /** Without cameras the monitor offers the demo camera, whose live view is the demo one. */
    @Test
    public void demoCameraIsAddedFromInstructions() throws Exception {
        monitorUser();
        MonitorActivity a = openMonitor();
        // No cameras were seeded in this test, so the instructions frame with the demo offer
        // appears.
        waitFor(() -> a.findViewById(ViewIds.mon_instructions_frame).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(ViewIds.mon_instructions_frame).getVisibility());

        a.findViewById(ViewIds.mon_instructions_demo_btn).performClick();
        // The literal toast text ties this test to the default English resources.
        assertEquals("Downloading the demo media…", ShadowToast.getTextOfLatestToast());

        View demo = waitForBox(a, context.getString(R.string.mon_demo_camera_name));
        assertEquals(View.GONE, a.findViewById(ViewIds.mon_instructions_frame).getVisibility());
        // The demo camera's video button must open the demo live view, not MonRtcCallActivity.
        demo.findViewById(ViewIds.monitor_btn_video).performClick();
        assertEquals(MonRtcDemoActivity.class.getName(), startedClass(a));
    }

    /** After an interstitial ad closed too early, the delay screen runs its progress and opens the monitor. */
    @Test
    public void delayScreenContinuesToMonitor() throws Exception {
        monitorUser();
        // An interstitial start stamped just now is what makes MainActivity route to DelayActivity
        // instead of the monitor.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("interstitialAdStarted", System.currentTimeMillis()).commit();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DelayActivity.class.getName(), next.getComponent().getClassName());
        DelayActivity delay = Robolectric.buildActivity(DelayActivity.class, next).setup().get();

        // Four seconds of main-looper time lets the delay screen's progress run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertEquals(MonitorActivity.class.getName(), startedClass(delay));
        assertTrue(delay.isFinishing());
    }

    /** The delay screen restored after its deadline passed, as when the user comes back to it later, opens the monitor. */
    @Test
    public void delayScreenRestoredAfterItsDeadlineContinuesToMonitor() throws Exception {
        android.os.Bundle saved = new android.os.Bundle();
        // A first instance saves its state into the bundle and is destroyed. Its
        // "activityFinishTime" is then moved one second into the past.
        Robolectric.buildActivity(DelayActivity.class).setup().pause().saveInstanceState(saved).stop().destroy();
        saved.putLong("activityFinishTime", System.currentTimeMillis() - 1000);

        // The new instance restored from that bundle finds its deadline already passed, so one
        // second of idling is enough for it to open the monitor and finish.
        DelayActivity delay = Robolectric.buildActivity(DelayActivity.class).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(MonitorActivity.class.getName(), startedClass(delay));
        assertTrue(delay.isFinishing());
    }

    /** The drawer opens the notification preferences, where the interval is chosen. */
    @Test
    public void notificationPreferencesSetInterval() throws Exception {
        monitorUser();
        MonitorActivity a = openMonitor();
        NavigationView drawer = a.findViewById(ViewIds.navig_drawer_mon);
        assertTrue(drawer.getMenu().performIdentifierAction(ViewIds.navig_notifications, 0));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(NotifPrefActivity.class.getName(), next.getComponent().getClassName());
        NotifPrefActivity prefs = Robolectric.buildActivity(NotifPrefActivity.class, next).setup().get();
        NotifPrefActivity.NotifPrefFragment fragment = null;
        // The preferences fragment is found among the activity's fragments by type.
        for (Object f : prefs.getSupportFragmentManager().getFragments()) {
            if (f instanceof NotifPrefActivity.NotifPrefFragment) fragment = (NotifPrefActivity.NotifPrefFragment) f;
        }
        assertNotNull(fragment);
        ListPreference interval = fragment.findPreference("notif_interval");

        // Setting "60" must update both the summary, which uses the second summary entry, and the
        // stored "notif_interval" preference.
        interval.setValue("60");

        String[] summaries = context.getResources().getStringArray(R.array.pref_notif_int_summ_entries);
        assertEquals(context.getString(R.string.pref_notif_int_summ, summaries[1]), interval.getSummary().toString());
        assertEquals("60", androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("notif_interval", null));
    }

    /** The widget's start button turns motion detection on in all the user's cameras. */
    @Test
    public void widgetStartsAllCameras() throws Exception {
        monitorUser();
        withCameras(0);
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // A widget instance is created with the widget layout, so its start button exists before
        // the broadcast.
        int widgetId = shadowOf(widgets).createWidget(Widget.class, LayoutRes.widget);
        assertNotNull(shadowOf(widgets).getViewFor(widgetId).findViewById(ViewIds.widget_start_button));

        // The start-click action is delivered straight to a new Widget instance, the way the
        // button's broadcast would reach it.
        new Widget().onReceive(context, new Intent(context, Widget.class).setAction("WIDGET_BUTTON_START_CLICKED"));

        // One cameraExistance call with motion true and the monitor id is expected to turn every
        // camera on.
        JSONObject command = waitForCall("cameraExistance", "turnMotionAllCameras");
        assertTrue(command.optBoolean("motion"));
        assertEquals("mon-1", command.optString("monitorId"));
        // Waits for the shared camera's message before checking it, then checks that both camera
        // tokens received "switchOn".
        waitFor(() -> lastMessageTo("token-Shop") != null);
        assertEquals("switchOn", lastMessageTo("token-Garden").optString("objType"));
        assertEquals("switchOn", lastMessageTo("token-Shop").optString("objType"));
    }

    /** A camera app two versions behind the available one shows the update box; dismissing it ignores that version. */
    @Test
    public void outdatedCameraAppShowsUpdateBox() throws Exception {
        monitorUser();
        withCameras(0);
        // the camera reports the version available in the store in its status slot 4
        db().collection("cameras").document(OWN).update("status.uni", "0;0;0;0;2.55");
        MonitorActivity a = openMonitor();
        // The store version in the status string makes the own camera's box show the update mode.
        BoxCameraOff offBox = waitForBox(a, "Garden").findViewById(ViewIds.mon_camera_off_box);
        assertEquals(BoxCameraOff.Mode.UPDATE_AVAILABLE, offBox.getMode());

        // Tapping the second line dismisses the box and stores the offered version as ignored in
        // that camera's own preferences file.
        offBox.findViewById(ViewIds.box_camera_off_line2).performClick();

        assertEquals(BoxCameraOff.Mode.GONE, offBox.getMode());
        assertEquals("2.55", context.getSharedPreferences(CameraUtils.getCamStatePrefsName(OWN), Context.MODE_PRIVATE)
                .getString("ignoreAppUpdate", null));
    }

    /** The geofence broadcast of one camera with this transition, as Play services sends it. */
    private static Intent geofenceEvent(String cameraId, int transition) {
        // The fence's request id is the camera id, which is all the receiver needs in order to
        // find the camera.
        Geofence fence = new Geofence.Builder().setRequestId(cameraId).setCircularRegion(50.08, 14.42, 150)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        parcel.recycle();
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
    }

    /** Entering a camera's home area tells the camera that this phone is at home. */
    @Test
    public void geofenceEnterTellsCameraHome() throws Exception {
        monitorUser();
        withCameras(0);

        // An ENTER transition should enqueue monitor work that waits for the network, so
        // networkReady releases it.
        new GeofenceBroadcastReceiver().onReceive(context, geofenceEvent(OWN, Geofence.GEOFENCE_TRANSITION_ENTER));
        networkReady();

        // The homeStatus command names the camera, this monitor, the transition as "ENTER" and the
        // phone's model, and it reaches the camera's token.
        JSONObject home = waitForCall("jsonForCameraC", "homeStatus");
        assertEquals(OWN, home.optString("cameraId"));
        assertEquals("mon-1", home.optString("monitorId"));
        assertEquals("ENTER", home.optString("transition"));
        assertEquals(Build.MODEL, home.optString("model"));
        assertEquals("homeStatus", lastMessageTo("token-Garden").optString("objType"));
    }

    // ------------------------------------------------------------------ rules

    /** Every alarm counts as unseen, but one notification shows per interval (5 minutes by default). */
    @Test
    public void alarmsCountButNotifyOncePerInterval() throws Exception {
        monitorUser();
        withCameras(0);

        // Two alarms of the same camera with different timestamps arrive within one interval.
        fcm("{\"objType\":\"alarmImage\",\"cameraId\":\"cam-own\",\"cameraName\":\"Garden\",\"timeStamp\":\"20261214_051000\"}");
        fcm("{\"objType\":\"alarmImage\",\"cameraId\":\"cam-own\",\"cameraName\":\"Garden\",\"timeStamp\":\"20261214_051100\"}");

        // Both alarms are counted as unseen, but only the first produces a notification, whose
        // text uses a count of 1.
        assertEquals(2, AppNotifications.getCameraUnseen(context, OWN));
        assertEquals(Collections.singletonList("Garden: " + context.getResources().getQuantityString(R.plurals.notif_alarm, 1, 1)),
                notificationTexts());
        MonitorActivity a = openMonitor();
        TextView count = waitForBox(a, "Garden").findViewById(ViewIds.monitor_alerts_count);
        assertEquals(View.VISIBLE, count.getVisibility());
        // The box's alert counter shows the unseen count of 2.
        assertEquals("2", count.getText().toString());
    }

    /**
     * A camera whose heartbeat is older than the last three answered hot-image asks is offline: an
     * own camera in its document, a shared one (whose document the monitor cannot write) only in the list.
     */
    @Test
    public void silentCamerasGoOfflineAfterThreeAsks() throws Exception {
        monitorUser();
        // Both cameras start with a heartbeat one hour old.
        withCameras(60 * 60 * 1000L);
        MonitorActivity a = openMonitor();
        waitForBox(a, "Garden");
        // the Refresher asks every 5 minutes; the check after the third answered ask finds them silent
        for (int run = 1; run <= 6 && item(a, OWN).getCameraData().isOnline(); run++) {
            final int calls = run;
            waitFor(() -> FunctionsServer.calls("sendHotImageC").size() >= calls
                    && FunctionsServer.calls("sendHotImageC").get(calls - 1).reply != null);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        }
        // At least four asks are needed: three answered ones and the check that follows the third.
        assertTrue(FunctionsServer.calls("sendHotImageC").size() >= 4);
        waitFor(() -> !item(a, OWN).getCameraData().isOnline());
        // The own camera is marked offline in its document as well as in the list.
        assertEquals(Boolean.FALSE, db().collection("cameras").document(OWN).get().getResult().get("status.online"));
        assertFalse(item(a, SHARED).getCameraData().isOnline());
        // The shared camera is offline only in the list; its document still says online.
        assertEquals(Boolean.TRUE, db().collection("cameras").document(SHARED).get().getResult().get("status.online"));
    }

    /** The ICE servers for live view last less than the hot-image period, so every hot-image ask renews them. */
    @Test
    public void hotImageAsksRenewTheIceServers() throws Exception {
        monitorUser();
        withCameras(0);
        MonitorActivity a = openMonitor();
        waitForBox(a, "Garden");
        // Each of the first two hot-image asks, 5 minutes apart, must request ICE servers.
        for (int run = 1; run <= 2; run++) {
            final int calls = run;
            waitFor(() -> FunctionsServer.calls("sendHotImageC").size() >= calls
                    && FunctionsServer.calls("sendHotImageC").get(calls - 1).reply != null);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(FunctionsServer.calls("sendHotImageC").get(calls - 1).data.has("getIceServers"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        }
    }

    /** Only entering and leaving a home area is reported; dwelling there sends nothing. */
    @Test
    public void geofenceDwellIsNotReported() throws Exception {
        monitorUser();
        withCameras(0);

        // A DWELL transition must neither enqueue unique work named after the camera id nor call
        // jsonForCameraC.
        new GeofenceBroadcastReceiver().onReceive(context, geofenceEvent(OWN, Geofence.GEOFENCE_TRANSITION_DWELL));

        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork(OWN).get().isEmpty());
        assertTrue(FunctionsServer.calls("jsonForCameraC").isEmpty());
    }
}
