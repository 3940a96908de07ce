/*
 * Robolectric tests that drive the camera side of the app end to end. Each test registers a camera
 * user through AppTestBase, lets MainActivity route it to CamStatusActivity, and then acts as a
 * user or a monitor would: synthetic touches, drawer items, dialog choices, and FCM payloads fed
 * straight into FcmDataService. Results are read only from what leaves the code under test: local
 * broadcasts caught by two receivers (stop requests and camera orders), started-activity intents,
 * service bind counts, CameraStates, shared preferences, Firestore and WorkManager. Setup zeroes
 * the camera thread state and registers the receivers before any activity exists. Teardown
 * destroys a live home and waits for the thread state to reach 0, so no camera thread outlives its
 * test.
 */
package cz.renrotix.securitycamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import cz.renrotix.securitycamera.AppTestBase;
import cz.renrotix.securitycamera.BootAutoStart;
import cz.renrotix.securitycamera.MainActivity;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.FcmDataService;
import cz.renrotix.securitycamera.entree.DecideActivity;
import cz.renrotix.securitycamera.entree.ScreenSlideActivity;
import cz.renrotix.securitycamera.utils.AboutActivity;
import cz.renrotix.securitycamera.utils.HelpActivity;
import cz.renrotix.securitycamera.utils.SliderUnlockBar;
import unnamed.CameraPreviewFragment;
import unnamed.CameraStates;
import unnamed.LockScreenFragment;
import unnamed.StringResources;
import unnamed.ViewIds;

/**
 * The camera home: a signed-in camera user started from
 * MainActivity, the on/off switch, orders from monitors, the preview, the drawer, the lock screen,
 * the watchdog and the start on boot; then the rules they rest on.
 */
@Config(shadows = CameraHomeTest.ZoomLens.class)
public class CameraHomeTest extends AppTestBase {

    /** Robolectric's camera parameters plus the lens the app reads, with a zoom of 1x to 4x in steps. */
    @org.robolectric.annotation.Implements(Camera.Parameters.class)
    public static class ZoomLens extends AppTestBase.CameraLens {
        /**
         * The preview reads these three values together. Zoom indices run from 0 to getMaxZoom,
         * and each index selects one entry of getZoomRatios, so the two methods must agree on the
         * count.
         */
        @org.robolectric.annotation.Implementation
        protected boolean isZoomSupported() {
            return true;
        }

        @org.robolectric.annotation.Implementation
        protected int getMaxZoom() {
            // The maximum index is 4, which matches the five ratios below (indices 0 to 4).
            // doubleTapAndPinchZoomThePreview expects cameraZoom 4 after a double tap.
            return 4;
        }

        @org.robolectric.annotation.Implementation
        protected List<Integer> getZoomRatios() {
            // Ratios follow the Camera.Parameters convention of hundredths: 100 is 1x and 400 is
            // 4x. So index 1 means 1.5x and index 3 means 3x.
            return java.util.Arrays.asList(100, 150, 200, 300, 400);
        }
    }

    /**
     * The camera home under test. It is kept in a field so closeHome can finish and destroy
     * whatever is still alive. startCameraHome sets it, and tests that need a fresh home after a
     * recreation or finish reassign it.
     */
    private ActivityController<CamStatusActivity> home;
    /**
     * Holds the finishStatus of every broadcastStopCameraApp broadcast, or -1 when the extra is
     * absent. The list is wrapped with Collections.synchronizedList, so adds and reads from
     * different threads are serialised.
     */
    private final List<Integer> stopRequests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds the raw JSON of every order broadcast on broadcastCameraOrderIn, in arrival order.
     * lastOrder parses only the newest entry.
     */
    private final List<String> orders = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keeps the jsonData string as it arrives. Parsing waits for lastOrder, so an order that is
     * never inspected cannot fail a test here.
     */
    private final BroadcastReceiver orderListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            orders.add(intent.getStringExtra("cz.renrotix.securitycamera.jsonData"));
        }
    };
    /**
     * Only the status number is kept. The size of the list is what proves how many stop requests
     * were sent.
     */
    private final BroadcastReceiver stopListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            stopRequests.add(intent.getIntExtra("cz.renrotix.securitycamera.finishStatus", -1));
        }
    };

    /**
     * Runs before each test, in this order. The animator scale goes first, so nothing started
     * during setup animates. Appcompat's static delegate set is emptied next. Then the camera
     * thread state and time-to-finish are zeroed so every test begins with the camera off. Both
     * receivers are registered last, before any activity or service can broadcast.
     */
    @Before
    public void cameraOff() throws Exception {
        // the lock screen's 30 s progress animation must not move the clock on by itself
        animatorDurationScale(0f);
        // a night mode choice recreates every activity appcompat knows, also earlier tests' ones
        java.lang.reflect.Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        // The field is private and static. setAccessible is therefore required, and get(null)
        // reads it without an instance. The code relies only on it being a Collection it can
        // clear.
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
        CameraStates.setCameraThreadState(context, 0);
        CameraStates.setTimeToFinishValue(0);
        LocalBroadcastManager.getInstance(context).registerReceiver(stopListener,
                new IntentFilter("cz.renrotix.securitycamera.broadcastStopCameraApp"));
        LocalBroadcastManager.getInstance(context).registerReceiver(orderListener,
                new IntentFilter("cz.renrotix.securitycamera.broadcastCameraOrderIn"));
    }

    /**
     * Runs after each test. It finishes and destroys the home only if it is still alive, because
     * several tests finish or destroy it themselves. finish comes first, so the activity is
     * finishing through pause, stop and destroy. The receivers are unregistered only after the
     * wait, so stop broadcasts sent during shutdown still land in stopRequests. Night mode and the
     * animator scale then go back to their defaults for the next test.
     */
    @After
    public void closeHome() throws Exception {
        if (home != null && !home.get().isDestroyed()) {
            home.get().finish();
            home.pause().stop().destroy();
        }
        // the camera thread of operation mode 1 ends before the next test
        waitFor(() -> CameraStates.getCameraThreadState() == 0);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stopListener);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(orderListener);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        animatorDurationScale(1f);
    }

    // ------------------------------------------------------------------ jobs from the start

    @Test
    public void switchStartsAndStopsTheCameraInEachOperationMode() throws Exception {
        // Operation mode 0 is service mode. With the thread state reset to 0 in cameraOff, the
        // switch must show the "off" line.
        CamStatusActivity activity = startCameraHome(0);
        SwitchCompat onOff = activity.findViewById(ViewIds.cam_onoff_switch);
        assertEquals(context.getString(StringResources.cam_status_line1_off), onOff.getText().toString());
        // The baseline of bound plus unbound connections. Every later comparison counts only the
        // binds this test causes.
        int bound = binds();

        // service mode: the service is started (bound, then promoted to the foreground)
        touch(onOff);
        assertEquals(bound + 1, binds());
        // running: the switch stops it softly (the service stays, the camera is blocked)
        cameraState(2);
        assertEquals(context.getString(StringResources.cam_status_line1_on), onOff.getText().toString());
        touch(onOff);
        // Exactly one stop broadcast, with status 1 | 0x10 | 4, which is 21. A second stop
        // request, or a different status, fails the equality.
        assertEquals(Collections.singletonList(1 | 0x10 | 4), stopRequests);

        // mixed mode: the activity is asked to start the service and does
        AppSettings.getInstance(context).setCameraOperationMode(2);
        cameraState(0);
        touch(onOff);
        // Two binds in total: mixed mode also reaches the service by binding it.
        assertEquals(bound + 2, binds());

        // application mode: the camera thread runs inside the activity
        AppSettings.getInstance(context).setCameraOperationMode(1);
        touch(onOff);
        // The in-process thread starts asynchronously, so the test waits for state 2 instead of
        // only idling the main looper.
        waitFor(() -> CameraStates.getCameraThreadState() == 2);
        assertEquals(2, CameraStates.getCameraThreadState());
        touch(onOff);
        waitFor(() -> CameraStates.getCameraThreadState() == 0);
        assertEquals(0, CameraStates.getCameraThreadState());
        // Still bound + 2: starting and stopping the application-mode thread binds nothing.
        assertEquals(bound + 2, binds());
    }

    @Test
    public void infoBoxesShowWhatIsMissingAndLeadToItsSettings() throws Exception {
        CamStatusActivity activity = startCameraHome(0);
        // no monitor of this user yet: only the "no monitors" box
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.cam_info_no_mon_box).getVisibility());
        assertEquals(View.GONE, activity.findViewById(ViewIds.cam_info_batt_opt).getVisibility());

        // a monitor signs in: the boxes of what the camera still lacks
        java.util.Map<String, Object> monitor = new java.util.HashMap<>();
        monitor.put("userId", "uid-1");
        com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("monitors").document("mon-1").set(monitor);
        // The Firestore listener fires off the main looper's schedule, so the test waits for the
        // visibility change rather than idling once.
        waitFor(() -> activity.findViewById(ViewIds.cam_info_no_mon_box).getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(ViewIds.cam_info_no_mon_box).getVisibility());
        assertEquals(View.GONE, activity.findViewById(ViewIds.cam_info_no_essential_perms).getVisibility());

        // infoButton first asserts that its box is visible. These three calls therefore also check
        // that the battery-optimisation, screen-lock and overlay boxes are all shown at this
        // point.
        infoButton(activity, ViewIds.cam_info_batt_opt);
        assertEquals(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextActivity(activity).getAction());
        infoButton(activity, ViewIds.cam_info_lock);
        // The lock box opens a view intent whose data URI mentions lock-screen, not a system
        // settings action.
        assertTrue(nextActivity(activity).getDataString().contains("lock-screen"));
        // the overlay help screen, then the system's overlay setting
        infoButton(activity, ViewIds.cam_info_no_overlay);
        Intent help = nextActivity(activity);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // A RESULT_OK from the help screen is what moves on to the system overlay permission
        // screen.
        shadowOf(activity).receiveResult(help, Activity.RESULT_OK, null);
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity(activity).getAction());

        // the microphone is taken away: asked for again, the overlay box gives way
        shadowOf((Application) context).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // the device ignores battery optimisation, the screen has a lock, and an update is a week old
        shadowOf(context.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
        shadowOf(context.getSystemService(android.app.KeyguardManager.class)).setIsKeyguardSecure(true);
        // The timestamp is eight days back in milliseconds: 8 × 24 × 3,600,000 = 691,200,000 ms
        // before now. The update row below is expected to show version 9.9.
        CameraStates.setAppUpdateAvailable("9.9", System.currentTimeMillis() - 8 * 24 * 3600_000L);
        // Pausing and resuming re-runs the checks the home makes on resume. Idling then lets
        // posted view updates land before visibilities are read.
        home.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.cam_info_no_essential_perms).getVisibility());
        assertEquals(View.GONE, activity.findViewById(ViewIds.cam_info_no_overlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(ViewIds.cam_info_batt_opt).getVisibility());
        assertEquals(View.GONE, activity.findViewById(ViewIds.cam_info_lock).getVisibility());
        infoButton(activity, ViewIds.cam_info_no_essential_perms);
        assertEquals(Collections.singletonList(Manifest.permission.RECORD_AUDIO),
                java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf((Application) context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Grants in the shadow first, then calls the result callback directly with request code 89
        // and a grant. This way the result array and any later permission check agree.
        activity.onRequestPermissionsResult(89, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, activity.findViewById(ViewIds.cam_info_no_essential_perms).getVisibility());

        android.widget.TextView update = activity.findViewById(ViewIds.cam_update_available).findViewById(ViewIds.row_cam_info_text1);
        assertTrue(update.getText().toString(), update.getText().toString().contains("9.9"));
        infoButton(activity, ViewIds.cam_update_available);
        // The update button opens the market details URI for this app's own package.
        assertEquals("market://details?id=" + context.getPackageName(), nextActivity(activity).getDataString());
        // The update notice is set through a static call. It is reset here so no later test sees
        // the update row.
        CameraStates.setAppUpdateAvailable(null, 0);
    }

    @Test
    public void ordersFromMonitorsReachTheCameraThread() throws Exception {
        // One device camera is registered before the home starts in application mode, mode 1.
        addCameras(1);
        CamStatusActivity activity = startCameraHome(1);
        touch(activity.findViewById(ViewIds.cam_onoff_switch));
        waitFor(() -> CameraStates.getCameraThreadState() == 2);
        // The CameraStates instance whose home book the FCM messages below change.
        CameraStates states = CameraStates.getInstance(context);

        // A monitor comes home, then leaves
        fcm("{\"objType\":\"homeStatus\",\"monitorId\":\"mon-1\",\"transition\":\"ENTER\",\"model\":\"Pixel\"}");
        waitFor(states::isSomeoneHome);
        assertTrue(states.isSomeoneHome());
        // the camera's status tells monitors who is home
        waitFor(() -> atHome().contains("Pixel"));
        assertTrue(atHome().contains("Pixel"));
        // EXIT needs only the monitor id. Removing the only entry leaves nobody home.
        fcm("{\"objType\":\"homeStatus\",\"monitorId\":\"mon-1\",\"transition\":\"EXIT\"}");
        waitFor(() -> !states.isSomeoneHome());
        assertFalse(states.isSomeoneHome());

        // new settings from a monitor
        fcm("{\"objType\":\"newCameraConfig\",\"newConfig\":{\"overheatTemp\":45}}");
        waitFor(() -> hwConfig().getInt("overheatTemp", -100) == 45);
        assertEquals(45, hwConfig().getInt("overheatTemp", -100));

        // switchOff stops the thread of the application mode
        fcm("{\"objType\":\"switchOff\"}");
        waitFor(() -> CameraStates.getCameraThreadState() == 0);
        assertEquals(0, CameraStates.getCameraThreadState());

        // Disposed from a monitor: camera id cleared, mode reset, signed out, app closed
        fcm("{\"objType\":\"disposeCamera\"}");
        AppSettings settings = AppSettings.getInstance(context);
        // Both conditions are waited for together, because clearing the settings and finishing the
        // activity happen asynchronously.
        waitFor(() -> settings.getCameraId() == null && activity.isFinishing());
        assertNull(settings.getCameraId());
        // iAm returns to 0 and the user id to null, which together mean the phone has been signed
        // out.
        assertEquals(0, settings.getIAm());
        assertNull(settings.getUserId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewStopsTheCameraAndOffersCameraSwitchAndResolution() throws Exception {
        // Three cameras make the switch button open a chooser dialog. With two it toggles
        // directly, as previewTogglesTwoCamerasAndClosesWhenItsTimeIsUp shows.
        addCameras(3);
        CamStatusActivity activity = startCameraHome(0);
        cameraState(2);
        // The preview is pressed while the camera runs (state 2). This must send one stop request
        // and hold the preview back.
        activity.findViewById(ViewIds.cam_status_btn_preview).performClick();
        ShadowLooper.idleMainLooper();
        // the running camera is stopped first; the preview opens when it is off
        assertEquals(1, stopRequests.size());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CAM_PREVIEW_FRAGMENT"));
        // Reporting state 0 is what lets the pending preview fragment open.
        cameraState(0);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("CAM_PREVIEW_FRAGMENT"));

        // three cameras: the user chooses one
        activity.findViewById(ViewIds.camera_preview_switch_cam).performClick();
        AlertDialog cameras = latestDialog();
        assertEquals(3, cameras.getListView().getCount());
        // Picks list position 1. The order's cameraNo must equal the id Robolectric last opened,
        // so the preview has reopened the chosen camera. Only a value above 0 is asserted, so the
        // exact mapping from list position to camera id is left open.
        choose(cameras, 1);
        int chosen = lastOrder().getJSONObject("newConfig").getInt("cameraNo");
        assertTrue(chosen > 0);
        assertEquals(chosen, ShadowCamera.getLastOpenedCameraId());

        activity.findViewById(ViewIds.camera_preview_mpx).performClick();
        AlertDialog sizes = latestDialog();
        assertTrue(sizes.getListView().getCount() > 0);
        choose(sizes, 0);
        // Passing orders.toString() as the message prints every order received if the assertion
        // fails.
        assertTrue(orders.toString(), lastOrder().getJSONObject("newConfig").has("cameraPictureSize"));
        String mpx = ((android.widget.TextView) activity.findViewById(ViewIds.camera_preview_mpx)).getText().toString();
        // The label has the form "2.1 Mpx (1920x1080)": 1920 × 1080 = 2,073,600 pixels, rounded to
        // one decimal. Either separator is accepted, because the number may be formatted with a
        // comma.
        assertTrue(mpx, mpx.matches("\\d+[.,]\\d Mpx \\(\\d+x\\d+\\)"));
        // The bind count is taken after the dialogs, so the comparison below counts only the
        // restart on done.
        int bound = binds();

        // done: back to the status and the camera runs again
        activity.findViewById(ViewIds.camera_preview_done).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("CAM_STATUS_FRAGMENT"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CAM_PREVIEW_FRAGMENT"));
        // Done in service mode starts the camera again, which shows up as exactly one more bind.
        assertEquals(bound + 1, binds());
    }

    @Test
    public void doubleTapAndPinchZoomThePreview() throws Exception {
        addCameras(1);
        CamStatusActivity activity = startCameraHome(0);

        // a double tap zooms in to 4x in steps; the zoom is kept for the camera
        View screen = openPreview(activity);
        // A double tap at the centre. Advancing 2 s of looper time lets every scheduled zoom step
        // run before the preview is closed.
        doubleTap(screen, screen.getWidth() / 2f, screen.getHeight() / 2f);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        closePreview(activity);
        // The zoom is read after closing, from the newest newCameraConfig order. Index 4 is the
        // maximum that ZoomLens reports.
        assertEquals(4, lastOrder().getJSONObject("newConfig").getInt("cameraZoom"));

        // pinching in zooms out, pinching out zooms in again
        screen = openPreview(activity);
        // Half-spans 200, then 250 (scaling starts), then 100. The finger distance goes 400, 500,
        // 200, a net pinch in from index 4.
        pinch(screen, 200, 250, 100);
        closePreview(activity);
        int pinchedIn = lastOrder().getJSONObject("newConfig").getInt("cameraZoom");
        assertTrue(orders.toString(), pinchedIn < 4);
        screen = openPreview(activity);
        // Half-spans 150, then 100, then 250. The distance grows from 200 to 500 after scaling
        // starts, so the zoom must end above pinchedIn.
        pinch(screen, 150, 100, 250);
        closePreview(activity);
        assertTrue(orders.toString(), lastOrder().getJSONObject("newConfig").getInt("cameraZoom") > pinchedIn);
    }

    @Test
    public void drawerSettingsStoreTheChoice() throws Exception {
        // Starts in mixed mode, 2, so choosing service mode in the dialog is an observable change
        // to 0.
        CamStatusActivity activity = startCameraHome(2);
        AppSettings settings = AppSettings.getInstance(context);

        drawer(activity, ViewIds.navig_camera_start_on_boot);
        AlertDialog boot = latestDialog();
        // Clicks row 0 of the boot dialog, then confirms with the positive button. Afterwards
        // isStartAfterBoot must be true.
        boot.getListView().performItemClick(null, 0, 0);
        boot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(settings.isStartAfterBoot());

        drawer(activity, ViewIds.navig_camera_service_mode);
        choose(latestDialog(), 0);
        assertEquals(0, settings.getCameraOperationMode());

        // both recreate the activity: the language is chosen in a new camera home
        drawer(activity, ViewIds.navig_night_mode);
        // Row 2 of the night-mode list must map to MODE_NIGHT_YES.
        choose(latestDialog(), 2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, settings.getPreferredDarkMode());
        // A new home is built because the night-mode choice recreated the old one. Clearing
        // appcompat's delegate set in cameraOff keeps activities from earlier tests out of that
        // recreation.
        home = Robolectric.buildActivity(CamStatusActivity.class).setup();
        drawer(home.get(), ViewIds.navig_language);
        // Row 2 of the language list must store the language code cs.
        choose(latestDialog(), 2);
        assertEquals("cs", settings.getLanguagePref());
    }

    /** A new language recreates the camera home; its switch still stops the camera thread of operation mode 1. */
    @Test
    public void languageChangeKeepsTheCameraThreadOfApplicationMode() throws Exception {
        // Mode 1 runs the camera thread inside the activity. The thread is started and awaited
        // before the language changes.
        CamStatusActivity activity = startCameraHome(1);
        touch(activity.findViewById(ViewIds.cam_onoff_switch));
        waitFor(() -> CameraStates.getCameraThreadState() == 2);

        drawer(activity, ViewIds.navig_language);
        choose(latestDialog(), 2);
        // After the language choice the controller holds a new instance. The old activity must not
        // still be the one in home.
        org.junit.Assert.assertNotSame(activity, home.get());
        // The switch of the recreated home must still see the running thread and stop it back to
        // state 0.
        touch(home.get().findViewById(ViewIds.cam_onoff_switch));
        waitFor(() -> CameraStates.getCameraThreadState() == 0);
        assertEquals(0, CameraStates.getCameraThreadState());
    }

    @Test
    public void drawerItemsLeadOutOfTheCameraHome() throws Exception {
        CamStatusActivity activity = startCameraHome(0);

        drawer(activity, ViewIds.navig_about);
        // Each drawer call runs the item's handler, and nextActivity takes the intent it started.
        assertEquals(AboutActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
        drawer(activity, ViewIds.navig_faqs);
        Intent faq = nextActivity(activity);
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertTrue(faq.getDataString().contains("faq"));
        drawer(activity, ViewIds.navig_feedback);
        Intent chooser = nextActivity(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Feedback is wrapped in a chooser. The real intent inside is a SENDTO with a mailto URI.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        drawer(activity, ViewIds.navig_change_to_monitor);
        // Confirms the switch to monitor. DecideActivity must get startModeChange 2, one stop
        // request with status 1 | 4 (5) must be sent, and the home must finish.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent decide = nextActivity(activity);
        assertEquals(DecideActivity.class.getName(), decide.getComponent().getClassName());
        assertEquals(2, decide.getIntExtra("startModeChange", 0));
        assertEquals(Collections.singletonList(1 | 4), stopRequests);
        assertTrue(activity.isFinishing());

        // sign out, in a new camera home
        home.pause().stop().destroy();
        home = Robolectric.buildActivity(CamStatusActivity.class).setup();
        drawer(home.get(), ViewIds.navig_signout);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Sign-out finishes the home asynchronously. The test then expects the intro slides and
        // iAm back at 0.
        waitFor(() -> home.get().isFinishing());
        assertEquals(ScreenSlideActivity.class.getName(), nextActivity(home.get()).getComponent().getClassName());
        assertEquals(0, AppSettings.getInstance(context).getIAm());
    }

    /** After the camera user signs out, the next user signing in on this phone has no camera yet. */
    @Test
    public void signOutLeavesNoCameraForTheNextUser() throws Exception {
        CamStatusActivity activity = startCameraHome(0);
        drawer(activity, ViewIds.navig_signout);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);

        // Signs a different user in through the stub backend. The previous user's camera id must
        // not carry over to uid-2.
        cz.renrotix.securitycamera.stub.Backend.signIn("uid-2", "other@example.com", "password");
        assertNull(AppSettings.getInstance(context).getCameraId());
    }

    @Test
    public void lockScreenAfter30SecondsAndSliderUnlocks() throws Exception {
        // The home must lock after 30 s of looper time: 29 s is not enough, and the 30th second
        // adds the lock fragment, which must also be resumed.
        CamStatusActivity activity = startCameraHome(0);
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CAM_LOCK_FRAGMENT"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        LockScreenFragment lock = (LockScreenFragment) activity.getSupportFragmentManager().findFragmentByTag("CAM_LOCK_FRAGMENT");
        assertNotNull(lock);
        assertTrue(lock.isResumed());

        // a short slide springs back, a long one unlocks
        SliderUnlockBar slider = lock.requireView().findViewById(cz.renrotix.securitycamera.R.id.unlockSlider);
        // Drags over 20% of the bar's width. Released that early, the lock screen stays.
        slide(slider, 0.2f);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("CAM_LOCK_FRAGMENT"));
        // A drag across the whole width unlocks, replacing the lock fragment with the status
        // fragment.
        slide(slider, 1f);
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CAM_LOCK_FRAGMENT"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("CAM_STATUS_FRAGMENT"));
    }

    @Test
    public void watchdogScheduledByTheServiceRestartsTheCamera() throws Exception {
        // Registers a camera in mixed mode. Merely creating CameraService must enqueue exactly one
        // unique work item named wakeUpWatchDog, still enqueued.
        registerCamera(2);
        org.robolectric.android.controller.ServiceController<CameraService> service = Robolectric.buildService(CameraService.class).create();
        List<WorkInfo> watchdog = WorkManager.getInstance(context).getWorkInfosForUniqueWork("wakeUpWatchDog").get();
        assertEquals(1, watchdog.size());
        assertEquals(WorkInfo.State.ENQUEUED, watchdog.get(0).getState());
        while (shadowOf((Application) context).getNextStartedActivity() != null) ;

        // mixed mode, service not running: the camera home is started, which starts the service
        ListenableWorker.Result result = TestWorkerBuilder.from(context, WakeUpWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
        assertEquals(ListenableWorker.Result.success(), result);
        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(CamStatusActivity.class.getName(), started.getComponent().getClassName());
        // The default passed here is true, so the test fails unless the extra is present and
        // false.
        assertFalse(started.getBooleanExtra("startWithThread", true));
        int bound = binds();
        // Building the home from the worker's intent must bind the service once.
        home = Robolectric.buildActivity(CamStatusActivity.class, started).setup();
        assertEquals(bound + 1, binds());

        // service mode on Android 12+: the watchdog may not start a camera service
        AppSettings.getInstance(context).setCameraOperationMode(0);
        assertEquals(ListenableWorker.Result.success(),
                TestWorkerBuilder.from(context, WakeUpWorker.class, Executors.newSingleThreadExecutor()).build().doWork());
        // In service mode the worker still succeeds, but it starts no activity and binds nothing.
        assertNull(shadowOf((Application) context).getNextStartedActivity());
        assertEquals(bound + 1, binds());
        // The service is destroyed by hand, because closeHome handles only the activity.
        service.destroy();
    }

    @Test
    public void bootStartsTheCameraAfterAMinute() throws Exception {
        registerCamera(2);
        AppSettings.getInstance(context).setStartAfterBoot(true);
        // Calls the receiver directly with a boot intent. It must enqueue exactly one work item
        // and start nothing right away.
        new BootAutoStart().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<WorkInfo> work = enqueuedWork();
        assertEquals(1, work.size());
        assertNull(shadowOf((Application) context).getNextStartedActivity());

        // Marks the work's initial delay as met. The work then runs on the WorkManager test
        // executor, so the started activity is awaited with peek before being taken.
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(work.get(0).getId());
        waitFor(() -> shadowOf((Application) context).peekNextStartedActivity() != null);
        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(CamStatusActivity.class.getName(), started.getComponent().getClassName());
        // the camera home of mixed mode starts the camera service (the camera had not finished)
        int bound = binds();
        // The boot path starts a mixed-mode home, and building it must bind the service once.
        home = Robolectric.buildActivity(CamStatusActivity.class, started).setup();
        assertEquals(bound + 1, binds());
    }

    // ------------------------------------------------------------------ rules

    /** After a clean finish only switchOn (and the heartbeat) is obeyed, each mode its own way. */
    @Test
    public void switchOnStartsTheCameraByOperationModeAndOtherOrdersWaitForIt() throws Exception {
        registerCamera(0);
        // The per-camera preferences file is named by the camera id. Setting
        // cameraFinishedCorretly there means the camera finished cleanly, which is what makes the
        // later orders wait.
        context.getSharedPreferences(AppSettings.getInstance(context).getCameraId(), Context.MODE_PRIVATE)
                .edit().putBoolean("cameraFinishedCorretly", true).commit();
        Application app = (Application) context;
        List<String> relayed = new ArrayList<>();
        // This local receiver shadows the orders field. It records the actions of both order and
        // thread-start broadcasts in one list.
        BroadcastReceiver orders = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                relayed.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter("cz.renrotix.securitycamera.broadcastCameraOrderIn");
        filter.addAction("cz.renrotix.securitycamera.broadcastStartCamStatusCameraThread");
        LocalBroadcastManager.getInstance(context).registerReceiver(orders, filter);

        fcm("{\"objType\":\"homeStatus\",\"monitorId\":\"mon-1\",\"transition\":\"ENTER\"}");
        fcm("{\"objType\":\"switchOff\"}");
        // Neither the ENTER nor the switchOff produced a relayed broadcast or a stop request.
        assertTrue(relayed.isEmpty());
        assertTrue(stopRequests.isEmpty());

        int bound = binds();
        // In service mode, switchOn with turnedOn true stores turnedOn in config_hw and causes no
        // bind.
        fcm("{\"objType\":\"switchOn\",\"turnedOn\":true}");
        assertEquals(bound, binds());
        assertTrue(hwConfig().getBoolean("turnedOn", false));

        AppSettings.getInstance(context).setCameraOperationMode(2);
        // In mixed mode, switchOn starts the camera home. Reading with a default of false proves
        // startWithThread was sent as true.
        fcm("{\"objType\":\"switchOn\"}");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CamStatusActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("startWithThread", false));

        AppSettings.getInstance(context).setCameraOperationMode(1);
        // In application mode, switchOn becomes a single thread-start broadcast. The list still
        // holds no order, so even the earlier messages were never relayed.
        fcm("{\"objType\":\"switchOn\"}");
        assertEquals(Collections.singletonList("cz.renrotix.securitycamera.broadcastStartCamStatusCameraThread"), relayed);
        // Unregistered here, since closeHome knows only the two field receivers.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(orders);
    }

    /**
     * With two cameras the switch button toggles them without a dialog; the preview closes by
     * itself when its countdown (30 s, "+" adds 30 s) runs out.
     */
    @Test
    public void previewTogglesTwoCamerasAndClosesWhenItsTimeIsUp() throws Exception {
        addCameras(2);
        CamStatusActivity activity = startCameraHome(0);
        openPreview(activity);
        // With two cameras the button flips from camera 0 to camera 1 without showing a dialog.
        // That is why the latest dialog is null.
        activity.findViewById(ViewIds.camera_preview_switch_cam).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, lastOrder().getJSONObject("newConfig").getInt("cameraNo"));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        activity.findViewById(ViewIds.camera_preview_add).performClick();
        // The countdown is 30 s plus 30 s from "+", about 60 s in all. At 55 s the preview is
        // still open. Six more seconds pass 60 s, and the status fragment comes back.
        ShadowLooper.idleMainLooper(55, TimeUnit.SECONDS);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("CAM_PREVIEW_FRAGMENT"));
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CAM_PREVIEW_FRAGMENT"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("CAM_STATUS_FRAGMENT"));
    }

    /** The home book holds each monitor once; the camera is "home" while any monitor is in it. */
    @Test
    public void homeBookKeepsEachMonitorOnce() {
        // Only the camera registration is needed here; no activity is started.
        registerCameraQuietly();
        CameraStates states = CameraStates.getInstance(context);
        assertFalse(states.isSomeoneHome());
        // addToHomeBook returns true for a new monitor id and false for a repeat.
        // removeFromHomeBook returns true only when an entry was removed. isSomeoneHome stays true
        // while mon-2 is left.
        assertTrue(states.addToHomeBook(context, "mon-1", "Pixel"));
        assertFalse(states.addToHomeBook(context, "mon-1", "Pixel"));
        assertTrue(states.addToHomeBook(context, "mon-2", "Galaxy"));
        assertTrue(states.removeFromHomeBook(context, "mon-1"));
        assertTrue(states.isSomeoneHome());
        assertFalse(states.removeFromHomeBook(context, "mon-1"));
        assertTrue(states.removeFromHomeBook(context, "mon-2"));
        assertFalse(states.isSomeoneHome());
    }

    /**
     * Start on boot needs a camera (iAm 1) in mixed mode on this Android (service mode only before
     * Android 11), the user's choice and the camera permissions; the drawer item follows.
     */
    @Test
    public void startOnBootNeedsMixedModeTheUsersChoiceAndPermissions() throws Exception {
        // Service mode 0: canStartAfterBoot is false even with the user's choice on, and the same
        // holds for mode 1 below.
        registerCamera(0);
        AppSettings settings = AppSettings.getInstance(context);
        settings.setStartAfterBoot(true);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertFalse(settings.canStartAfterBoot());
        new BootAutoStart().onReceive(context, boot);
        settings.setCameraOperationMode(1);
        assertFalse(settings.canStartAfterBoot());
        new BootAutoStart().onReceive(context, boot);

        settings.setCameraOperationMode(2);
        settings.setStartAfterBoot(false);
        new BootAutoStart().onReceive(context, boot);
        settings.setStartAfterBoot(true);
        // A wrong action, a denied CAMERA permission and the choice switched off all reach the
        // receiver in mixed mode. The single isEmpty check below covers every one of these calls.
        new BootAutoStart().onReceive(context, new Intent("cz.renrotix.FAKE"));
        shadowOf((Application) context).denyPermissions(Manifest.permission.CAMERA);
        new BootAutoStart().onReceive(context, boot);
        assertTrue(enqueuedWork().isEmpty());

        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        new BootAutoStart().onReceive(context, boot);
        // With CAMERA granted, mixed mode and the choice on, exactly one work item is enqueued.
        assertEquals(1, enqueuedWork().size());
    }

    // ------------------------------------------------------------------ helpers

    /** The device's cameras (Camera1): the second one faces the front. */
    private static void addCameras(int count) {
        // Registers indices 0 to count-1 with ShadowCamera. Index 1 faces the front and every
        // other index the back, all with orientation 90.
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(i, info);
        }
    }

    /**
     * Wraps registerCamera's checked exception in an AssertionError, so a test without a throws
     * clause can use it.
     */
    private void registerCameraQuietly() {
        try {
            registerCamera(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The program's start: MainActivity routes the camera user to the camera home. */
    private CamStatusActivity startCameraHome(int operationMode) throws Exception {
        // Registers the camera with the given mode and starts MainActivity, which must route to
        // CamStatusActivity. The home is then built from that exact intent, so its extras come
        // through. Idling lets posted work settle before the test acts.
        registerCamera(operationMode);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CamStatusActivity.class.getName(), next.getComponent().getClassName());
        home = Robolectric.buildActivity(CamStatusActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        return home.get();
    }

    /** Animations (the lock screen's 30 s progress bar) would move Robolectric's clock on. */
    private static void animatorDurationScale(float scale) throws Exception {
        // setDurationScale is called through reflection because it is not public API. A scale of 0
        // makes animators finish at once.
        android.animation.ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, scale);
    }

    private void cameraState(int state) {
        // Sets the shared thread state as the camera itself would, then idles so main-looper
        // observers update the views.
        CameraStates.setCameraThreadState(context, state);
        ShadowLooper.idleMainLooper();
    }

    /** Services bound so far (CameraService is started by binding on Android 8+). */
    private int binds() {
        // Adds the connections still bound to those already unbound. A bind is counted even after
        // it is released, so the total never falls.
        Application app = (Application) context;
        return shadowOf(app).getBoundServiceConnections().size() + shadowOf(app).getUnboundServiceConnections().size();
    }

    private static void touch(View view) {
        // Dispatches only an ACTION_DOWN at (1,1), with no UP. The switch is relied on to act on
        // the down event alone.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        view.dispatchTouchEvent(down);
        ShadowLooper.idleMainLooper();
    }

    /** Drags the slider's thumb from its left end over the given share of the bar, and lets go. */
    private static void slide(SliderUnlockBar slider, float share) {
        long now = SystemClock.uptimeMillis();
        // Goes down at x = 2 and moves to 2 + share × width at mid-height. On a 1000 px bar, share
        // 0.2 ends at 202 and share 1 at 1002, just past the right end.
        float y = slider.getHeight() / 2f;
        float x = 2 + share * slider.getWidth();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void drawer(CamStatusActivity activity, int itemId) {
        // performIdentifierAction runs the item's handler as a tap would. It returns true only if
        // the menu handled the id, so an unknown id fails here.
        NavigationView navigation = activity.findViewById(ViewIds.navig_drawer_cam);
        assertTrue(navigation.getMenu().performIdentifierAction(itemId, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void infoButton(CamStatusActivity activity, int boxId) {
        // Fails early if the box is hidden, then clicks the row's own button inside that box.
        View box = activity.findViewById(boxId);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.findViewById(ViewIds.row_cam_info_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Two quick taps at one point of the view. */
    private static void doubleTap(View view, float x, float y) {
        // Down and up 50 ms apart, with the second down 150 ms after the first. Both taps fall
        // inside Android's double-tap timeout and at the same point.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The preview screen, opened from the camera home, its surface ready (the camera opens) and laid out. */
    private static View openPreview(CamStatusActivity activity) {
        // Advances 100 ms so the fragment transaction commits. A Robolectric SurfaceView never
        // creates its surface, so surfaceCreated is called by hand. It is called on a copy of the
        // callback list, which a callback may change during the loop. Another 100 ms lets the
        // camera open.
        activity.findViewById(ViewIds.cam_status_btn_preview).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View screen = activity.getSupportFragmentManager().findFragmentByTag("CAM_PREVIEW_FRAGMENT").requireView();
        android.view.SurfaceView surface = findSurface(screen);
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return screen;
    }

    private static android.view.SurfaceView findSurface(View view) {
        // Depth-first search in child order. It returns the first SurfaceView found, or null if
        // the tree holds none.
        if (view instanceof android.view.SurfaceView) return (android.view.SurfaceView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.SurfaceView found = findSurface(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void closePreview(CamStatusActivity activity) {
        activity.findViewById(ViewIds.camera_preview_done).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Two fingers on a line through the view's centre, spread from one half-span to a second
     * (where the scaling starts), then, after the preview's 100 ms between zoom requests, to a third.
     */
    private static void pinch(View view, float halfSpan1, float halfSpan2, float halfSpan3) throws InterruptedException {
        // Finger 0 goes down alone at x - halfSpan1, and finger 1 joins at x + halfSpan1. For the
        // POINTER_DOWN and POINTER_UP actions, index 1 is shifted into the action bits. The 110 ms
        // wait uses System.currentTimeMillis, not the looper clock, so the gap between the two
        // moves is real time.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[0].id = 0;
        fingers[1].id = 1;
        fingers[0].toolType = fingers[1].toolType = MotionEvent.TOOL_TYPE_FINGER;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - halfSpan1, y, 0));
        view.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, x, y, halfSpan1));
        view.dispatchTouchEvent(fingers(t, t + 20, MotionEvent.ACTION_MOVE, fingers, x, y, halfSpan2));
        long next = System.currentTimeMillis() + 110;
        waitFor(() -> System.currentTimeMillis() > next);
        view.dispatchTouchEvent(fingers(t, t + 140, MotionEvent.ACTION_MOVE, fingers, x, y, halfSpan3));
        view.dispatchTouchEvent(fingers(t, t + 160, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, x, y, halfSpan3));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 170, MotionEvent.ACTION_UP, x - halfSpan3, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static MotionEvent fingers(long down, long time, int action, MotionEvent.PointerProperties[] fingers, float x, float y, float halfSpan) {
        // Both pointers share y, with x mirrored around the centre. The trailing obtain arguments
        // are metaState 0, buttonState 0, x and y precision 1, deviceId 0, edgeFlags 0, source 0
        // and flags 0.
        MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
        a.x = x - halfSpan;
        b.x = x + halfSpan;
        a.y = b.y = y;
        a.pressure = b.pressure = a.size = b.size = 1;
        return MotionEvent.obtain(down, time, action, 2, fingers, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static AlertDialog latestDialog() {
        // The newest dialog Robolectric recorded. It must still be showing, and the cast fails
        // unless it is an appcompat AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static void choose(AlertDialog dialog, int position) {
        // Clicks the list row by position with a null view, so a click handler must not depend on
        // the view. Idling lets the choice apply.
        dialog.getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    private JSONObject lastOrder() throws Exception {
        // Parses the newest order and requires it to be a newCameraConfig. With no orders, get(-1)
        // throws instead.
        JSONObject order = new JSONObject(orders.get(orders.size() - 1));
        assertEquals("newCameraConfig", order.getString("objType"));
        return order;
    }

    private static Intent nextActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void fcm(String json) {
        // A fresh FcmDataService is created for each payload. The JSON goes under the data key
        // jsonData, and idling runs whatever the service posts.
        FcmDataService service = Robolectric.buildService(FcmDataService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("camera")
                .addData("jsonData", json).build());
        ShadowLooper.idleMainLooper();
    }

    /** The monitors at home, as the camera's Firestore status tells them. */
    private String atHome() {
        try {
            // Reads cameras/<cameraId> through awaitTask. status.atHome is turned into text, and
            // an absent field gives the text null.
            com.google.firebase.firestore.DocumentSnapshot doc = awaitTask(com.google.firebase.firestore.FirebaseFirestore.getInstance()
                    .collection("cameras").document(AppSettings.getInstance(context).getCameraId()).get());
            return String.valueOf(doc.get("status.atHome"));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private android.content.SharedPreferences hwConfig() {
        // The preferences file where new configs from monitors are stored, as
        // ordersFromMonitorsReachTheCameraThread reads it.
        return context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", Context.MODE_PRIVATE);
    }

    private List<WorkInfo> enqueuedWork() {
        try {
            // Returns all work currently in the ENQUEUED state, whatever its name. Running or
            // finished work is not counted.
            return WorkManager.getInstance(context).getWorkInfos(
                    WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
