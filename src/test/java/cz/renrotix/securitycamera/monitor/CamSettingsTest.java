/*
 * Drives the monitor's camera settings, scheduler, event logs, connection info, smart-home,
 * storage, on/off and sharing screens end to end under Robolectric, and checks what reaches the
 * camera and the backend. Most tests call openSettings, which seeds Firestore with a camera and a
 * monitor, starts MainActivity and follows its intent to MonitorActivity and then to
 * CamPreferencesActivity. The fields monitor, prefsRequest and prefs hold that chain and are
 * shared by the helpers. After the edits, finishAndSendConfig presses Back, feeds the activity
 * result to the monitor and returns the newConfig of the newCameraConfig request it made. Requests
 * and messages are read back from FunctionsServer, and idle() drains the main looper between steps
 * so posted work runs.
 */
package cz.renrotix.securitycamera.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.storage.FirebaseStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cz.renrotix.securitycamera.AppTestBase;
import cz.renrotix.securitycamera.MainActivity;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.stub.FunctionsServer;
import unnamed.CameraListItem;
import unnamed.CameraUtils;
import unnamed.ViewIds;

/**
 * Camera settings screens and sharing, reached as the user does: the app starts in
 * MainActivity, routes the signed-in monitor user to MonitorActivity, whose camera box opens
 * CamPreferencesActivity; what the screens return goes back to MonitorActivity.
 */
public class CamSettingsTest extends AppTestBase {

    /**
     * The camera's fbToken in its Firestore document; sentToCamera counts only messages addressed
     * to this token.
     */
    private static final String CAM = "cam-1";
    private static final String CAM_TOKEN = "cam-token";

    /**
     * All three are set by openSettings: the monitor screen, the start request it made for the
     * settings, and the settings screen; sirenChangeAfterRotationKeepsCustomSiren replaces prefs
     * with the recreated activity.
     */
    private MonitorActivity monitor;
    private ShadowActivity.IntentForResult prefsRequest;
    private CamPreferencesActivity prefs;

    // ---------------------------------------------------------------- jobs, with the rules they rest on

    /** Changed settings come back to the monitor and reach the camera as newCameraConfig. */
    @Test
    public void changedSettingsReachCameraAsNewCameraConfig() throws Exception {
        // Own online camera; false asserts that the monitor's item is not a shared one.
        openSettings(ownCamera(true), false);
        PreferenceFragmentCompat root = fragment("FragmentCameraPreferences");
        assertEquals("Camera settings", ((androidx.appcompat.widget.Toolbar) prefs.findViewById(ViewIds.cam_prefs_appbar)).getTitle().toString());

        // The seeded turnedOn is true, so one click makes it false.
        root.findPreference("pref_cam_motion_switch").performClick();
        Preference sensitivity = root.findPreference("pref_cam_sensitivity");
        assertTrue(sensitivity.callChangeListener(9)); // the seek-bar dialog reports progress 9 = level 10
        Preference name = root.findPreference("pref_cam_name");
        assertTrue(name.callChangeListener("Garage"));

        JSONObject config = finishAndSendConfig();
        assertEquals(false, config.get("turnedOn"));
        assertEquals(CameraUtils.alarmSensitivityToValue(10), config.getInt("alarmMaxBlockValue"));
        // The new name is not among them: it is checked on the camera document below, so newConfig
        // holds exactly turnedOn and alarmMaxBlockValue.
        assertEquals("only changed settings go to the camera", 2, config.length());
        DocumentSnapshot doc = cameraDoc();
        assertEquals(false, doc.get("settings.turnedOn"));
        assertEquals("Garage", doc.getString("name"));
        assertTrue(sentToCamera("newCameraConfig"));
    }

    /** On the camera: a new name and battery reports turned off are applied and kept over a restart. */
    @Test
    public void cameraAppliesAndKeepsNewNameAndBatteryChoice() throws Exception {
        signIn();
        // A second manager on the same context, built below, plays the restart: it can only see
        // what this one persisted.
        unnamed.CameraSettingsManager config = new unnamed.CameraSettingsManager(context, true);
        config.setCameraSettings(new JSONObject().put("name", "Garage").put("uni", "0;0;0"));
        assertEquals("Garage", config.getCameraUserName());

        unnamed.CameraSettingsManager restarted = new unnamed.CameraSettingsManager(context, true);
        assertEquals("Garage", restarted.getCameraUserName());
        // The test's description ties the uni value 0;0;0 sent above to battery reports being off.
        assertFalse(restarted.getAppSettings().sendBatteryStateChanges);
    }

    /** On the camera: the custom siren sent again under the same name stays on the camera. */
    @Test
    public void cameraKeepsSirenSoundSentAgainUnderTheSameName() throws Exception {
        signIn();
        AppSettings.getInstance(context).setCameraId(CAM);
        // The siren is in storage under the user's and the camera's path and already on the camera
        // as a 3-byte file, with the hardware preferences naming it as sext.
        awaitTask(FirebaseStorage.getInstance().getReference().child("uid-1/" + CAM + "/Siren/s01.mp3").putBytes(new byte[]{1, 2, 3}));
        java.io.File siren = CameraUtils.getSirenCameraFile(context, "s01.mp3");
        assertTrue(siren.getParentFile().mkdirs());
        java.nio.file.Files.write(siren.toPath(), new byte[]{1, 2, 3});
        context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", android.content.Context.MODE_PRIVATE).edit()
                .putString("sext", "s01.mp3").commit();

        new unnamed.CameraSettingsManager(context, true).setCameraSettings(new JSONObject().put("sext", "s01.mp3"));
        // Still 3 bytes after the same name arrives again, so the kept file was neither deleted
        // nor truncated.
        assertEquals(3, siren.length());
    }

    /** With the custom siren chosen, a change made after the siren dialog was recreated (rotation) is kept. */
    @Test
    public void sirenChangeAfterRotationKeepsCustomSiren() throws Exception {
        Map<String, Object> cam = ownCamera(true);
        settings(cam).put("siren", 100005); // custom siren, 5 s
        settings(cam).put("sext", "s01.mp3");
        // The monitor's copy of the chosen sound is written before the screen opens.
        java.io.File sound = CameraUtils.getSirenMonitorFile(context, CAM, "s01.mp3");
        assertTrue(sound.getParentFile().mkdirs());
        java.nio.file.Files.write(sound.toPath(), new byte[]{1, 2, 3});
        openSettings(cam, false);
        fragment("FragmentCameraPreferences").findPreference("pref_cam_siren").performClick();
        dialog("SirenPreferenceDialog");

        // One-element array so the lambda can hand out the new activity; recreate builds a new
        // CamPreferencesActivity object, and prefs must point at it for dialog() and the later
        // helpers.
        CamPreferencesActivity[] recreated = new CamPreferencesActivity[1];
        ((android.app.Application) context).registerActivityLifecycleCallbacks((android.app.Application.ActivityLifecycleCallbacks)
                java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{android.app.Application.ActivityLifecycleCallbacks.class},
                        (proxy, method, args) -> {
                            // The dynamic proxy answers every lifecycle callback with null, which
                            // fits their void return type; only onActivityCreated for this
                            // activity class is recorded.
                            if (method.getName().equals("onActivityCreated") && args[0] instanceof CamPreferencesActivity)
                                recreated[0] = (CamPreferencesActivity) args[0];
                            return null;
                        }));
        prefs.recreate();
        idle();
        prefs = recreated[0];
        // The fragment manager restores the siren dialog after recreation; dialog() returns the
        // one that is showing.
        DialogFragment siren = dialog("SirenPreferenceDialog");
        ((android.widget.SeekBar) siren.getDialog().findViewById(ViewIds.pref_dialog_siren_seekbar)).setProgress(7); // 10 s
        clickPositive(siren);

        // The custom prefix stays: 100005 (5 s) becomes 100010, the 10 s chosen by progress 7.
        assertEquals(100010, finishAndSendConfig().getInt("siren"));
    }

    /** A free-zoom camera (zoom/zoomMax) offers zoom steps up to its zoomMax in the zoom dialog. */
    @Test
    public void freeZoomCameraOffersZoomStepsUpToZoomMax() throws Exception {
        openSettings(ownCamera(true), false);
        fragment("FragmentCameraPreferences").findPreference("pref_cam_zoom").performClick();
        android.widget.SeekBar bar = dialog("ZoomPreferenceDialog").getDialog().findViewById(ViewIds.pref_dialog_zoom_seek);
        // Worked: (400 - 100) / 5 = 60 steps, from the seeded zoom 100 to zoomMax 400.
        assertEquals("100 to 400 in steps of 5", 60, bar.getMax());
    }

    /**
     * Time windows of a day are edited and the week goes to the camera. Rules: a window over
     * midnight is split in two, overlapping or touching windows merge, an empty window is dropped.
     */
    @Test
    public void schedulerWindowsAreSplitMergedAndSent() throws Exception {
        openMondayTimes();
        // The ViewModel records the fragment now shown, so the Monday click opened the
        // time-windows screen.
        assertEquals("FragmentCameraPrefsSchedTimes", currentTag());

        addWindow(22, 0, 6, 0);    // over midnight
        addWindow(16, 0, 18, 0);   // overlaps the end of 9:00-17:00
        addWindow(18, 0, 19, 30);  // touches the end
        addWindow(8, 0, 9, 0);     // touches the start
        addWindow(12, 0, 12, 0);   // empty
        int[][] week = weekSent();
        // Trace on Monday's 900-1700: 22:00-6:00 splits into 0-600 and 2200-2400; 16:00-18:00
        // overlaps and gives 900-1800; 18:00-19:30 touches and gives 900-1930; 8:00-9:00 touches
        // the start and gives 800-1930; 12:00-12:00 is dropped.
        assertEquals("[0, 600, 800, 1930, 2200, 2400]", java.util.Arrays.toString(week[0]));
        // Tuesday keeps its seeded window and the last array day stays empty; only Monday was
        // edited.
        assertEquals("[900, 1700]", java.util.Arrays.toString(week[1]));
        assertEquals(0, week[6].length);
    }

    /** A window inside an existing one leaves the existing window whole. */
    @Test
    public void schedulerWindowInsideAnotherKeepsItWhole() throws Exception {
        openMondayTimes();

        addWindow(10, 0, 11, 0);   // inside 9:00-17:00
        addWindow(18, 0, 19, 0);
        int[][] week = weekSent();
        // 10:00-11:00 adds nothing to 900-1700; 18:00-19:00 touches nothing and stays a separate
        // pair.
        assertEquals("[900, 1700, 1800, 1900]", java.util.Arrays.toString(week[0]));
    }

    /**
     * A masked block and a raised minimum of moving blocks go to the camera in blockCount and
     * maskedBlocks. Rule: the minimum can be chosen only up to the blocks left unmasked.
     */
    @Test
    public void blocksMaskAndMinimumAreSent() throws Exception {
        openSettings(ownCamera(true), false);
        fragment("FragmentCameraPreferences").findPreference("pref_cam_blocks").performClick();
        // Runs the fragment transaction so the blocks screen's views exist.
        idle();
        View grid = prefs.findViewById(ViewIds.prefBlocks);
        // Point (1, 1) lies in the grid's top-left block once touch has laid the screen out.
        touch(grid, 1, 1); // top-left block
        ((android.widget.CheckBox) prefs.findViewById(ViewIds.prefBlocksMinCheck)).setChecked(true);
        prefs.findViewById(ViewIds.prefBlocksMinEdit).performClick();
        idle();
        DialogFragment picker = dialog("DIALOG_MIN_ALARM_BLOCKS");
        NumberPicker numbers = picker.getDialog().findViewById(ViewIds.dialogNumberPicker);
        assertEquals(1, numbers.getMinValue());
        assertEquals("12 blocks, one masked", 11, numbers.getMaxValue());
        numbers.setValue(3);
        clickPositive(picker);
        prefs.findViewById(ViewIds.pref_blocks_btn_done).performClick();
        idle();

        JSONObject config = finishAndSendConfig();
        // The seed was 4x3x1x12x0; the picked minimum 3 and the picker's limit 11 appear in its
        // third and fourth fields.
        assertEquals("4x3x3x11x0", config.getString("blockCount"));
        // Twelve characters, one per block; only the first, the touched top-left block, is 1.
        assertEquals("100000000000", config.getString("maskedBlocks"));
    }

    /** The info screen shows the camera's status and leads to its connection info. */
    @Test
    public void cameraInfoShowsStatusAndOpensConnectionInfo() throws Exception {
        openSettings(ownCamera(true), false);
        fragment("FragmentCameraPreferences").findPreference("pref_cam_info").performClick();
        idle();
        // Online because ownCamera(true) set status.online; the model text comes from
        // status.model.
        assertEquals(prefs.getString(unnamed.StringResources.pref_cam_info_status_online),
                text(ViewIds.cam_pref_info_status));
        assertEquals("Pixel Test", text(ViewIds.cam_pref_info_model_text));
        prefs.findViewById(ViewIds.cam_pref_info_wifi).performClick();
        Intent next = shadowOf(prefs).getNextStartedActivity();
        assertEquals(ConnectionInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(CAM, next.getStringExtra("cz.renrotix.securitycamera.cameraId"));
    }

    /** Connection info asks the camera for its Wi-Fi logs and measures speed and pings. */
    @Test
    public void connectionInfoAsksLogsAndMeasuresConnection() throws Exception {
        openSettings(ownCamera(true), false);
        fragment("FragmentCameraPreferences").findPreference("pref_cam_conn_info").performClick();
        // Parcelled as the system would, so the new activity shares no object with the settings
        // screen.
        Intent next = viaSystem(shadowOf(prefs).getNextStartedActivity());
        ConnectionInfoActivity info = Robolectric.buildActivity(ConnectionInfoActivity.class, next).setup().get();
        waitFor(() -> sentToCamera("sendStateLogs"));
        assertTrue(sentToCamera("sendStateLogs"));

        // Called directly rather than through a control on the screen.
        info.askMeasureConnection();
        waitFor(() -> sentToCamera("measureConn") && sentToCamera("measureCamPing"));
        assertTrue(sentToCamera("measureConn"));
        assertTrue(sentToCamera("measureCamPing"));
    }

    /** Connection info reopened after the user signed out closes itself. */
    @Test
    public void connectionInfoWithoutASignedInUserCloses() {
        Intent intent = new Intent(context, ConnectionInfoActivity.class);
        intent.putExtra("cz.renrotix.securitycamera.cameraId", CAM);
        // This test never signs in, so create() alone is enough for the activity to finish itself.
        ConnectionInfoActivity info = Robolectric.buildActivity(ConnectionInfoActivity.class, intent).create().get();
        assertTrue(info.isFinishing());
    }

    /**
     * The camera is asked for its event logs; when they are ready the days are downloaded, and a
     * marked day is saved to Downloads as readable text.
     */
    @Test
    public void eventLogsAreAskedAndDownloadedWhenReady() throws Exception {
        openSettings(ownCamera(true), false);
        fragment("FragmentCameraPreferences").findPreference("pref_cam_event_logs").performClick();
        Intent next = viaSystem(shadowOf(prefs).getNextStartedActivity());
        assertEquals(CamPrefEventsDaysActivity.class.getName(), next.getComponent().getClassName());
        CamPrefEventsDaysActivity days = Robolectric.buildActivity(CamPrefEventsDaysActivity.class, next).setup().get();
        waitFor(() -> sentToCamera("sendEventLogs"));
        assertTrue(sentToCamera("sendEventLogs"));

        // the camera uploads today's log and tells the monitor
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // The path is the user's, then the camera's, then LogsEvents; the file is named by today's
        // date in yyyyMMdd with the US locale, the same name the monitor is checked to store
        // below.
        com.google.android.gms.tasks.Task<?> upload = FirebaseStorage.getInstance().getReference().child("uid-1").child(CAM)
                .child("LogsEvents").child(day + ".log").putBytes("120000;3;7;30\n120100;3;37;0\n120200;3;36;1\n"
                        .getBytes(StandardCharsets.UTF_8));
        waitFor(upload::isComplete);
        // After this message the list is expected to reach one day and the log file to be on the
        // monitor.
        deliverToMonitor(new JSONObject().put("objType", "eventLogsReady").put("cameraId", CAM));
        ListView list = days.findViewById(ViewIds.logDaysListView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(new java.io.File(CameraUtils.getMonitorEventLogDir(days, CAM), day + ".log").exists());

        // the day opens its events, newest first, each with the time the camera wrote (HHmmss)
        list.getAdapter().getView(0, null, list).performClick();
        Intent events = shadowOf(days).getNextStartedActivity();
        ListView eventList = Robolectric.buildActivity(CamPrefEventsActivity.class, events).setup().get().findViewById(ViewIds.logEventsListView);
        waitFor(() -> eventList.getAdapter().getCount() == 3);
        TextView time = eventList.getAdapter().getView(0, null, eventList).findViewById(ViewIds.box_event_time);
        // Newest first: of 120000, 120100 and 120200 the last comes first and shows as 12:02:00.
        assertTrue(time.getText().toString(), time.getText().toString().startsWith("12:02:00"));

        java.io.File saved = java.io.File.createTempFile("log", ".txt");
        // The export is expected to go to the Downloads row with id 1; its bytes land in the temp
        // file saved.
        shadowOf(context.getContentResolver()).registerOutputStream(android.content.ContentUris.withAppendedId(
                android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), new java.io.FileOutputStream(saved));
        // The long click marks the day so that the menu's download action applies to it.
        list.getAdapter().getView(0, null, list).performLongClick();
        shadowOf(days).clickMenuItem(ViewIds.action_event_logs_download);
        // The test waits for a file of the day's name with a k suffix to appear in the monitor's
        // log dir before it reads the export.
        waitFor(() -> new java.io.File(CameraUtils.getMonitorEventLogDir(days, CAM), day + "k.log").exists());
        String[] lines = new String(java.nio.file.Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).split("\n");
        assertTrue(lines[0], lines[0].startsWith("Camera: "));
        assertTrue(lines[1], lines[1].startsWith("Date: "));
        assertTrue(lines[3], lines[3].endsWith(": Motion detection paused for 30 min"));
        assertTrue(lines[4], lines[4].endsWith(": Battery notifications turned off"));
        assertTrue(lines[5], lines[5].endsWith(": Center metering turned on"));
    }

    /** A day's events whose export cannot be written show the error, and download stays offered. */
    @Test
    public void eventsExportThatCannotBeWrittenCanBeDownloadedAgain() throws Exception {
        shadowOf(context.getContentResolver()).registerOutputStream(android.content.ContentUris.withAppendedId(
                android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), new java.io.FileOutputStream(java.io.File.createTempFile("log", ".txt")) {
            // Only write(byte[]) is overridden, so the export fails when it writes through that
            // method.
            @Override
            public void write(byte[] b) throws java.io.IOException {
                throw new java.io.IOException("No space left on device");
            }
        });
        CamPrefEventsActivity events = openDayEvents();

        assertTrue(shadowOf(events).clickMenuItem(ViewIds.action_events_download));
        android.view.MenuItem download = shadowOf(events).getOptionsMenu().findItem(ViewIds.action_events_download);
        // The test waits for the action to be enabled after the failed export, so the user can try
        // again.
        waitFor(download::isEnabled);

        assertTrue(download.isEnabled());
        assertEquals(events.getString(unnamed.StringResources.event_log_file_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** Before Android 10 a download first explains the storage permission; its OK asks for it. */
    @Test
    public void eventsDownloadInfoOkAsksForStoragePermission() throws Exception {
        CamPrefEventsActivity events = openDayEvents();
        // SDK_INT is lowered after the activity was set up, so only code that reads it later, as
        // the download does, sees 28.
        ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 28);
        // With a rationale due, the download first shows the MON_WRITE_STORAGE_INFO dialog, whose
        // OK is clicked below.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        shadowOf(events).clickMenuItem(ViewIds.action_events_download);
        idle();
        clickPositive((DialogFragment) events.getSupportFragmentManager().findFragmentByTag("MON_WRITE_STORAGE_INFO"));

        ShadowActivity.PermissionsRequest asked = shadowOf(events).getLastRequestedPermission();
        assertNotNull("permission asked", asked);
        assertEquals(37, asked.requestCode);
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
    }

    /** Smart-home and IP-camera switches and the PIN reach the camera; the IP screen shows the stream URL. */
    @Test
    public void smartHomeSettingsAndPinAreStored() throws Exception {
        openSettings(ownCamera(true), false);
        fragment("FragmentCameraPreferences").findPreference("pref_cam_smarthome").performClick();
        idle();
        PreferenceFragmentCompat smart = fragment("FragmentCameraPrefsSmartHome");
        // Toggles the IP-camera switch from the seeded ip value 0.
        smart.findPreference("pref_cam_ip_feature").performClick();
        smart.findPreference("pref_cam_ga_require_pin").performClick();
        idle();
        DialogFragment pin = dialog("RC_SMARTHOME_PIN");
        // The PIN dialog's first EditText, found depth-first in its window.
        findView(pin.getDialog().getWindow().getDecorView(), EditText.class).setText("4321");
        clickPositive(pin);
        // The PIN is written to this camera's smarthome document, which is read back
        // asynchronously.
        waitFor(() -> smarthomePin() != null);
        assertEquals("4321", smarthomePin());

        smart.findPreference("pref_cam_show_ip_addr").performClick();
        idle();
        // The stream address uses the status.ip of the seeded camera.
        assertEquals("rtsp://192.168.0.10:8086", text(ViewIds.pref_cam_ip_rtsp));
        pressBack(); // to smart home
        pressBack(); // to the root screen

        JSONObject config = finishAndSendConfig();
        // Bit numbers as CameraUtils reads them from position 0 of each string.
        assertTrue("IP camera on", feature(config, "ip", 1));
        assertTrue("smart-home PIN required", feature(config, "ga", 2));
    }

    /** Choosing Google Drive warns the user and the choice goes to the camera. */
    @Test
    public void storageChoiceWarnsAboutDriveAndIsSent() throws Exception {
        openSettings(ownCamera(true), false);
        fragment("FragmentCameraPreferences").findPreference("pref_cam_storage").performClick();
        idle();
        fragment("FragmentCameraPrefsStorage").findPreference("pref_cam_storage_gdrive").performClick();
        idle();
        // The warning dialog is only looked up by its tag; it is not confirmed before Back.
        assertNotNull(prefs.getSupportFragmentManager().findFragmentByTag("MON_GDRIVE_DATA_WARNING"));
        pressBack();

        JSONObject config = finishAndSendConfig();
        // The seeded ishr value is replaced by one that BackupStorage reads as Google Drive.
        assertTrue(new unnamed.LiveFeedUtils.BackupStorage(config.getString("ishr")).isGDrive());
    }

    /** Switching off from the on/off screen orders the camera off. */
    @Test
    public void switchOffFromSettingsReachesCamera() throws Exception {
        openSettings(ownCamera(true), false);
        fragment("FragmentCameraPreferences").findPreference("pref_cam_onoff").performClick();
        idle();
        fragment("FragmentCameraPrefsOnOff").findPreference("pref_cam_onoff").performClick();
        idle();
        clickPositive(dialog("MON_DIALOG_SWITCH_OFF_CAMERA"));
        // The result extra tells MonitorActivity that the camera was switched off; the switchOff
        // message is awaited after the monitor received it.
        assertEquals(CamPreferencesActivity.ON_OFF_RESULT_OFF, returnResult().getStringExtra("cz.renrotix.securitycamera.cameraOnOff"));
        waitFor(() -> sentToCamera("switchOff"));
        assertTrue(sentToCamera("switchOff"));
    }

    /** An offline camera can be disposed; the monitor is told and the camera is ordered to dispose itself. */
    @Test
    public void disposeOfflineCameraReachesMonitorAndCamera() throws Exception {
        // An offline camera: status.online is false.
        openSettings(ownCamera(false), false);
        fragment("FragmentCameraPreferences").findPreference("pref_cam_onoff").performClick();
        idle();
        Preference onOff = fragment("FragmentCameraPrefsOnOff").findPreference("pref_cam_dispose");
        assertTrue("dispose is offered for an offline camera", onOff.isEnabled());
        onOff.performClick();
        idle();
        clickPositive(dialog("MON_DIALOG_DISPOSE_CAMERA"));
        assertEquals(CamPreferencesActivity.ON_OFF_RESULT_DISPOSED, returnResult().getStringExtra("cz.renrotix.securitycamera.cameraOnOff"));
        waitFor(() -> sentToCamera("disposeCamera"));
        assertTrue(sentToCamera("disposeCamera"));
    }

    /** The sharing list shows users before invitations; adding one stores an invitation and offers its link. */
    @Test
    public void sharingListsUsersAndInvitationsAndInvites() throws Exception {
        Map<String, Object> cam = ownCamera(true);
        // uid-1 shares the camera with uid-2; seedSharing gives uid-2 a user document and adds one
        // invitation.
        cam.put("sharings", Collections.singletonMap("uid-2", true));
        seedSharing();
        openSettings(cam, false);
        fragment("FragmentCameraPreferences").findPreference("pref_cam_share").performClick();
        idle();
        ListView list = prefs.findViewById(ViewIds.shareListView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0) instanceof unnamed.SharingFragment.ShareUserItem);
        assertTrue(list.getAdapter().getItem(1) instanceof unnamed.SharingFragment.InvitationItem);

        prefs.findViewById(ViewIds.share_floating_add).performClick();
        // Adding stores a second invitation, so the list grows to 3 and Firestore holds 2 for this
        // camera.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(2, FirebaseFirestore.getInstance().collection("invitations").whereEqualTo("cameraId", CAM)
                .get().getResult().size());
        Intent chooser = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text inside the chooser carries the invitation link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://app-links.example/invite/?c="));
    }

    /** Marked user and invitation are removed through the "sharings" function; the emptied list says so. */
    @Test
    public void removingMarkedSharingsUnsharesUser() throws Exception {
        Map<String, Object> cam = ownCamera(true);
        cam.put("sharings", Collections.singletonMap("uid-2", true));
        seedSharing();
        openSettings(cam, false);
        fragment("FragmentCameraPreferences").findPreference("pref_cam_share").performClick();
        idle();
        ListView list = prefs.findViewById(ViewIds.shareListView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Long clicks mark both rows, the user and the invitation.
        for (int i = 0; i < 2; i++) list.getAdapter().getView(i, null, list).performLongClick();
        idle();
        assertTrue(shadowOf(prefs).clickMenuItem(ViewIds.action_share_delete));
        idle();
        clickPositive(dialog("MON_DIALOG_DELETE_SHARE"));
        waitFor(() -> list.getAdapter().getCount() == 0);

        assertEquals(0, list.getAdapter().getCount());
        // Index 1 reads the second sharings call recorded during this test.
        JSONObject request = FunctionsServer.calls("sharings").get(1).data;
        assertEquals("removeSharings", request.getString("objType"));
        assertNull(cameraDoc().get("sharings.uid-2"));
        // The whole collection is empty, so the seeded invitation was removed too.
        assertTrue(FirebaseFirestore.getInstance().collection("invitations").get().getResult().isEmpty());
        TextView empty = prefs.findViewById(ViewIds.shareEmptyText);
        assertEquals(prefs.getString(unnamed.StringResources.pref_cam_no_sharing), empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    /** The user stops using a camera shared with them; it leaves the monitor's list. */
    @Test
    public void stopUsingSharedCameraRemovesItFromMonitor() throws Exception {
        Map<String, Object> cam = ownCamera(true);
        // Owned by uid-2 and shared with the signed-in uid-1, so the monitor lists it as shared.
        cam.put("userId", "uid-2");
        cam.put("sharings", Collections.singletonMap("uid-1", true));
        openSettings(cam, true);
        fragment("FragmentCameraPreferences").findPreference("pref_cam_onoff").performClick();
        idle();
        assertFalse("a shared camera cannot be shared on", fragment("FragmentCameraPreferences").findPreference("pref_cam_share").isEnabled());
        Preference stop = fragment("FragmentCameraPrefsOnOff").findPreference("pref_cam_dispose");
        assertFalse(fragment("FragmentCameraPrefsOnOff").findPreference("pref_cam_onoff").isEnabled());
        stop.performClick();
        idle();
        clickPositive(dialog("MON_DIALOG_DELETE_SELF_SHARE"));
        // Confirming closes the settings; the ceaseSharings call and the result are checked after
        // it finishes.
        waitFor(prefs::isFinishing);
        assertEquals("ceaseSharings", FunctionsServer.calls("sharings").get(0).data.getString("objType"));
        assertEquals(CamPreferencesActivity.ON_OFF_RESULT_SELF_SHARE_DELETED,
                returnResult().getStringExtra("cz.renrotix.securitycamera.cameraOnOff"));
        // The camera item leaves MonitorActivity's list after the result is handled.
        waitFor(() -> cameraItems().isEmpty());
        assertTrue(cameraItems().isEmpty());
        assertNull(cameraDoc().get("sharings.uid-1"));
    }

    // ---------------------------------------------------------------- helpers

    /** A camera of the signed-in user as the camera app registers it. */
    private static Map<String, Object> ownCamera(boolean online) {
        // Settings of the camera document that the tests above start from and change.
        Map<String, Object> s = new HashMap<>();
        s.put("cameraNo", 0);
        s.put("camerasList", "0|1");
        s.put("turnedOn", true);
        s.put("mdVideo", false);
        s.put("overheatShow", false);
        s.put("overheatTemp", -100);
        s.put("schedulerOn", true);
        // Seven days with Monday first: 9:00-17:00 on the first five, the last two empty.
        s.put("schedulerData", "[[900, 1700],[900, 1700],[900, 1700],[900, 1700],[900, 1700],[],[]]");
        s.put("homeDetection", false);
        s.put("siren", 0);
        s.put("ishr", "L,,C");
        s.put("ga", "1");
        s.put("ip", "0");
        s.put("zoom", 100);
        s.put("zoomMax", 400);
        s.put("torchSupported", true);
        s.put("torchState", "0");
        s.put("cameraPictureSize", "1920x1080");
        s.put("cameraPictureSizes", "1920x1080|1280x720");
        s.put("videoSize", "1280x720");
        s.put("videoSizes", "1280x720|960x540");
        s.put("alarmMaxBlockValue", 1448);
        // Its 12 blocks match the 12 characters of maskedBlocks.
        s.put("blockCount", "4x3x1x12x0");
        s.put("blockCountsList", "1|2|3|4|5|6|8|10|12|15|16x1|2|3|5|6|9");
        s.put("maskedBlocks", "000000000000");
        s.put("nightVision", "0");
        // The camera's status; only online depends on the argument, and heartBeat is the current
        // time.
        Map<String, Object> st = new HashMap<>();
        st.put("on", true);
        st.put("online", online);
        st.put("appCode", 300);
        st.put("appVer", "3.0");
        st.put("model", "Pixel Test");
        st.put("battLevel", 80);
        st.put("ip", "192.168.0.10");
        st.put("heartBeat", new Timestamp(new Date()));
        st.put("isSetting", new Timestamp(new Date(0)));
        Map<String, Object> cam = new HashMap<>();
        cam.put("userId", "uid-1");
        cam.put("name", "Garden");
        cam.put("fbToken", CAM_TOKEN);
        cam.put("settings", s);
        cam.put("status", st);
        return cam;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> settings(Map<String, Object> cam) {
        return (Map<String, Object>) cam.get("settings");
    }

    /** uid-2 (shared user) and one pending invitation for the camera. */
    private static void seedSharing() {
        // uid-2's user document and an invitation inv-1 made by uid-1 for CAM; the set() tasks are
        // not waited on.
        Map<String, Object> user = new HashMap<>();
        user.put("email", "friend@example.com");
        user.put("displayName", "Friend");
        FirebaseFirestore.getInstance().collection("users").document("uid-2").set(user);
        Map<String, Object> inv = new HashMap<>();
        inv.put("invitationId", "ABCD1234");
        inv.put("cameraId", CAM);
        inv.put("userId", "uid-1");
        inv.put("timeStamp", new Timestamp(new Date()));
        FirebaseFirestore.getInstance().collection("invitations").document("inv-1").set(inv);
    }

    /**
     * Starts the app as a monitor user whose backend holds the camera, waits for its box and opens
     * its settings as the box's gear does.
     */
    private void openSettings(Map<String, Object> camera, boolean shared) throws Exception {
        signIn();
        // Granted beforehand, so these three are already held when the monitor starts.
        shadowOf((android.app.Application) context).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("cameras").document(CAM).set(camera);
        Map<String, Object> mon = new HashMap<>();
        mon.put("userId", "uid-1");
        // The monitor's fbToken is this device's messaging token, the one deliverToMonitor also
        // addresses.
        mon.put("fbToken", FirebaseMessaging.getInstance().getToken().getResult());
        db.collection("monitors").document("mon-1").set(mon);
        AppSettings.getInstance(context).setMonitorId("mon-1");

        // setup() runs create, start and resume; the route it chose is read from the next started
        // activity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent home = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MonitorActivity.class.getName(), home.getComponent().getClassName());
        monitor = Robolectric.buildActivity(MonitorActivity.class, home).setup().get();
        // Waits until the camera document shows up as a non-demo item.
        waitFor(() -> !cameraItems().isEmpty());
        CameraItem item = cameraItems().get(0);
        assertEquals(shared, item.isShared());

        // The same call the box's gear makes; the monitor then starts the settings screen for a
        // result.
        monitor.onSettingsClick(item);
        // Kept so that returnResult can hand the result back against the request that started the
        // screen.
        prefsRequest = shadowOf(monitor).getNextStartedActivityForResult();
        assertEquals(CamPreferencesActivity.class.getName(), prefsRequest.intent.getComponent().getClassName());
        prefs = Robolectric.buildActivity(CamPreferencesActivity.class, viaSystem(prefsRequest.intent)).setup().get();
        idle();
    }

    private List<CameraItem> cameraItems() {
        List<CameraItem> out = new ArrayList<>();
        // Demo items are left out, so an empty list means no real camera is shown.
        for (CameraListItem li : MonitorActivity.getItems(monitor)) {
            if (li instanceof CameraItem && !((CameraItem) li).isDemo()) out.add((CameraItem) li);
        }
        return out;
    }

    /** Leaves the settings with Back and hands the result to the monitor; returns what it sent as newConfig. */
    private JSONObject finishAndSendConfig() throws Exception {
        // Back leaves the settings, which must finish with RESULT_OK; returnResult checks that.
        pressBack();
        returnResult();
        waitFor(() -> sentToCamera("newCameraConfig"));
        // The first jsonForCameraC call whose objType is newCameraConfig is the one returned, and
        // it must target CAM.
        for (FunctionsServer.Call c : FunctionsServer.calls("jsonForCameraC")) {
            if ("newCameraConfig".equals(c.data.optString("objType"))) {
                assertEquals(CAM, c.data.getString("cameraId"));
                return c.data.getJSONObject("newConfig");
            }
        }
        throw new AssertionError("no newCameraConfig sent");
    }

    /** The settings screen's result, delivered to MonitorActivity as the system does. */
    private Intent returnResult() {
        // Fails unless the settings screen is finishing, so callers must have pressed Back or
        // confirmed an action that closes it.
        assertTrue(prefs.isFinishing());
        ShadowActivity sp = shadowOf(prefs);
        // Only RESULT_OK is accepted; any other code fails the test.
        assertEquals(Activity.RESULT_OK, sp.getResultCode());
        Intent data = viaSystem(sp.getResultIntent());
        // The monitor gets the original request intent, the code and the parcelled data, as the
        // system would pass them.
        shadowOf(monitor).receiveResult(prefsRequest.intent, sp.getResultCode(), data);
        idle();
        return data;
    }

    private boolean sentToCamera(String objType) {
        for (FunctionsServer.Message m : FunctionsServer.messages()) {
            // Both the camera's token and the objType must match; messages to other devices are
            // ignored.
            if (CAM_TOKEN.equals(m.token) && objType.equals(m.json.optString("objType"))) return true;
        }
        return false;
    }

    private static DocumentSnapshot cameraDoc() {
        // getResult() is taken without waiting, so the read must already be complete when it is
        // called.
        return FirebaseFirestore.getInstance().collection("cameras").document(CAM).get().getResult();
    }

    private static String smarthomePin() {
        DocumentSnapshot d = FirebaseFirestore.getInstance().collection("smarthome").document(CAM).get().getResult();
        // A missing document yields null, which smartHomeSettingsAndPinAreStored polls on.
        return d.exists() ? d.getString("pin") : null;
    }

    /** A message from the backend to this monitor, as FCM delivers it. */
    private void deliverToMonitor(JSONObject json) {
        Map<String, String> data = new HashMap<>();
        // The JSON travels as a string under jsonData, as a data message.
        data.put("jsonData", json.toString());
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(FirebaseMessaging.deliverStandIn(context, new RemoteMessage.Builder(token).setData(data).build()));
        // the system runs the started messaging service
        for (Intent i; (i = shadowOf((android.app.Application) context).getNextStartedService()) != null; ) {
            // Every started service is taken from the queue; only FcmDataService is created and
            // run, with flags 0 and start id 1.
            if (cz.renrotix.securitycamera.common.FcmDataService.class.getName().equals(i.getComponent().getClassName()))
                Robolectric.buildService(cz.renrotix.securitycamera.common.FcmDataService.class, i).create().startCommand(0, 1);
        }
        idle();
    }

    /** The events screen of today's log (one event) kept on the monitor. */
    private CamPrefEventsActivity openDayEvents() throws Exception {
        signIn();
        AppSettings.getInstance(context).setMonitorId("mon-1");
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        java.io.File log = new java.io.File(CameraUtils.getMonitorEventLogDir(context, CAM), day + ".log");
        log.getParentFile().mkdirs();
        // Today's log with one event line, for screens that need no download from the camera.
        java.nio.file.Files.write(log.toPath(), "120000;3;7;30\n".getBytes(StandardCharsets.UTF_8));
        // EventLogFile is parcelled into the extra; its second argument is null here.
        Intent intent = new Intent(context, CamPrefEventsActivity.class)
                .putExtra("cz.renrotix.securitycamera.logFileItem", new EventLogHelper.EventLogFile(log, null))
                .putExtra("cz.renrotix.securitycamera.cameraName", "Garden")
                .putExtra("cz.renrotix.securitycamera.cameraId", CAM);
        return Robolectric.buildActivity(CamPrefEventsActivity.class, viaSystem(intent)).setup().get();
    }

    /** An intent as the system hands it to another activity: parcelled, so no objects are shared. */
    private static Intent viaSystem(Intent intent) {
        Parcel p = Parcel.obtain();
        try {
            intent.writeToParcel(p, 0);
            // Rewinds to the start; otherwise createFromParcel would read past the written data.
            p.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(p);
        } finally {
            // Recycled in finally, so the parcel goes back to the pool even if reading throws.
            p.recycle();
        }
    }

    private PreferenceFragmentCompat fragment(String tag) {
        // Idle first so that pending fragment transactions have run; a missing tag fails with the
        // tag as its message.
        idle();
        Fragment f = prefs.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return (PreferenceFragmentCompat) f;
    }

    /** The shown dialog of this tag (a dialog of the same tag being dismissed is passed over). */
    private DialogFragment dialog(String tag) {
        idle();
        List<Fragment> all = prefs.getSupportFragmentManager().getFragments();
        // Searched from the end, so the newest fragment of the tag wins; one whose dialog is gone
        // or hidden is passed over.
        for (int i = all.size() - 1; i >= 0; i--) {
            Fragment f = all.get(i);
            if (tag.equals(f.getTag()) && f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) return (DialogFragment) f;
        }
        throw new AssertionError("no dialog " + tag);
    }

    private void clickPositive(DialogFragment f) {
        android.app.Dialog d = f.getDialog();
        // Both androidx and platform AlertDialog are handled; any other dialog type fails with
        // ClassCastException.
        if (d instanceof AlertDialog) ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The open time picker is set to the time and confirmed. */
    private void pickTime(int hour, int minute) {
        DialogFragment f = dialog("MON_DIALOG_TIMEPICK");
        TimePickerDialog d = (TimePickerDialog) f.getDialog();
        // updateTime sets the picker, and the positive button confirms it as the user's OK would.
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Runs pending transactions so that a dialog shown by the confirmation is in place before
        // the next lookup.
        prefs.getSupportFragmentManager().executePendingTransactions();
    }

    /** Opens the own camera's scheduler at Monday's time windows (9:00-17:00). */
    private void openMondayTimes() throws Exception {
        openSettings(ownCamera(true), false);
        fragment("FragmentCameraPreferences").findPreference("pref_cam_scheduler_extended").performClick();
        idle();
        mondayView((ViewGroup) prefs.findViewById(ViewIds.scheduler_main)).performClick(); // Monday has 9:00-17:00
        idle();
    }

    /** Confirms the times, leaves the days screen (which saves and closes) and gives the week sent to the camera. */
    private int[][] weekSent() throws Exception {
        prefs.findViewById(ViewIds.sched_times_ok).performClick();
        idle();
        pressBack(); // the days screen saves and closes

        // The week is parsed back from the schedulerData string of newConfig, one int array per
        // day.
        return CameraUtils.schedulerDataFromStrToArr(finishAndSendConfig().getString("schedulerData"));
    }

    private void addWindow(int h1, int m1, int h2, int m2) {
        // Each add opens two pickers in turn: the start time, then the end time.
        prefs.findViewById(ViewIds.scheduler_times_add).performClick();
        pickTime(h1, m1);
        pickTime(h2, m2);
    }

    private String currentTag() {
        // The CameraViewModel is scoped to the settings activity, so this is the same instance the
        // screens use.
        return new androidx.lifecycle.ViewModelProvider(prefs).get(unnamed.CameraViewModel.class).getCurrentFragment();
    }

    /** The day view of Monday (the scheduler's first array day). */
    private static View mondayView(ViewGroup days) {
        for (int i = 0; i < days.getChildCount(); i++) {
            View v = days.getChildAt(i);
            // Matched by calendar day, not by child position.
            if (v instanceof unnamed.SchedulerDayView
                    && ((unnamed.SchedulerDayView) v).getDayNoInCalendar() == java.util.Calendar.MONDAY) return v;
        }
        throw new AssertionError("no Monday");
    }

    private void pressBack() {
        // Goes through the dispatcher, so the fragments' registered back callbacks run as they
        // would on a device.
        prefs.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    private String text(int id) {
        return ((TextView) prefs.findViewById(id)).getText().toString();
    }

    /** Lays the screen out as a phone does, then touches the view at this point. */
    private void touch(View v, float x, float y) {
        View root = prefs.getWindow().getDecorView();
        // An exact 1080x2200 layout gives every view a size, so the touch point maps to a block.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2200);
        // Only ACTION_DOWN is sent, at x and y in v's own coordinates; no ACTION_UP follows.
        android.view.MotionEvent e = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T findView(View root, Class<T> type) {
        // Depth-first, returning the first match, or null when there is none.
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted UI work and callbacks finish before
        // the next step.
        ShadowLooper.idleMainLooper();
    }

    /** A feature bit of a settings string, read the way the camera reads it. */
    private static boolean feature(JSONObject config, String key, int bit) {
        // Reads position 0 of the string, with false as the default.
        return CameraUtils.isBooleanFeatureInString(config.optString(key), 0, (byte) bit, false);
    }
}
