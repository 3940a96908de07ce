/*
 * Tests that alert videos go through Google Drive: a camera-side CameraStorage uploads a recorded
 * alert into nested app, camera and day folders, the monitor downloads it into its cache through
 * GoogleDriveLoader, and deletions from the monitor or the camera remove the video file at Drive.
 * Before each test every https request to the Google APIs host is sent on to the local
 * DriveServer, whose address sits in a system property, and the account is signed in; assertions
 * then read DriveServer's files per owner directly. Camera storage starts with the first upload
 * and is finished when the monitor side opens or after the test, so only one side runs at a time.
 */
package cz.renrotix.securitycamera.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cz.renrotix.securitycamera.monitor.AlertsTest.awaitWork;
import static cz.renrotix.securitycamera.monitor.AlertsTest.items;
import static cz.renrotix.securitycamera.monitor.AlertsTest.putCamera;
import static cz.renrotix.securitycamera.monitor.AlertsTest.settle;

import android.hardware.Camera;

import androidx.work.WorkInfo;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cz.renrotix.securitycamera.AppTestBase;
import cz.renrotix.securitycamera.R;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.stub.DriveServer;
import unnamed.AlarmDataCodec;
import unnamed.CameraSettingsManager;
import unnamed.CameraStates;
import unnamed.CameraStorage;
import unnamed.CameraUtils;
import unnamed.FirestoreCameraSender;
import unnamed.GoogleDriveLoader;
import unnamed.LiveFeedUtils;

/**
 * Alert videos kept at the user's Google Drive: the camera
 * uploads them into its folders there, the monitor fetches them from there and deletes them there.
 * Google's Drive server is the DriveServer stand-in; the app's client keeps its fixed
 * https://www.googleapis.com address, which this test routes to the stand-in.
 */
@Config(shadows = {AppTestBase.CameraLens.class})
public class GoogleDriveTest extends AppTestBase {
    // Camera id written into AppSettings; the camera folder at Drive must carry it as its cameraId
    // app property.
    static final String CAM = "camera-0000000000001";
    static final String UID = "uid-1";
    // Owner under which DriveServer files are searched; the same account is signed in before each
    // test.
    static final String GOOGLE = "user@example.com";
    // Holds the DriveServer base URL; with ".installed" appended it also marks that the handler
    // factory is already set.
    private static final String ROUTE = "cz.renrotix.securitycamera.test.driveUrl";

    /**
     * Routes https://www.googleapis.com/... to the Drive stand-in (URL of the system property
     * ROUTE); other https addresses go on through the JVM's own https handler.
     */
    static final class GoogleApisRoute extends URLStreamHandler {
        /**
         * Created before the factory is installed, so it keeps the JVM's built-in https handler;
         * new URLs built relative to it reuse that handler instead of coming back here.
         */
        private final URL plainHttps;

        GoogleApisRoute(URL plainHttps) {
            this.plainHttps = plainHttps;
        }

        /**
         * The property is read on every call, so each test's server address applies; getFile keeps
         * path and query, e.g. /drive/v3/files/ID?alt=media is appended unchanged to the base URL.
         */
        private URL target(URL u) throws IOException {
            if ("www.googleapis.com".equalsIgnoreCase(u.getHost())) return new URL(System.getProperty(ROUTE) + u.getFile());
            // URL(context, spec) keeps the context's handler when both protocols match, which
            // avoids endless recursion through this handler.
            return new URL(plainHttps, u.toExternalForm()); // keeps the JVM's https handler
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return target(u).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            // Same routing for callers that pass a proxy; the proxy goes to the rerouted
            // connection.
            return target(u).openConnection(p);
        }
    }

    // URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a second
    // call, so the property guard spans test classes; synchronized stops two callers from both
    // passing the check.
    private static synchronized void routeGoogleApis() throws IOException {
        if (System.getProperty(ROUTE + ".installed") != null) return; // once per JVM
        URL plainHttps = new URL("https://www.example.com/");
        GoogleApisRoute route = new GoogleApisRoute(plainHttps);
        // Returning null for other protocols leaves the JVM's default handlers in place.
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? route : null);
        System.setProperty(ROUTE + ".installed", "true");
    }

    private CameraStorage cameraStorage;

    @Before
    public void driveStandIn() throws Exception {
        routeGoogleApis();
        DriveServer.reset();
        GoogleAuthUtil.resetStandIn();
        // ensureStarted gives the server's current address, stored only after reset so requests of
        // this test go to a clean server.
        System.setProperty(ROUTE, DriveServer.ensureStarted());
        // the Google account signed in on the devices of this user
        GoogleSignIn.signInStandIn(GOOGLE);
    }

    @After
    public void stopCameraStorage() {
        // Null when nothing was started or openWithBoxes already finished it.
        if (cameraStorage != null) cameraStorage.finish();
    }

    // --- the camera stores its alert video at Drive --------------------------------

    @Test
    public void cameraUploadsTheAlertVideoIntoItsDayFolderAtDrive() throws Exception {
        String ts = CameraUtils.getTimeStampFromMs(System.currentTimeMillis());
        byte[] video = storeVideoAlertAtDrive(ts);
        // the sent job leaves the camera's Drive queue (kept across restarts), so it is sent once
        java.io.File queue = new java.io.File(context.getFilesDir(), "GDriveQueue");
        // An emptied queue directory shows the job was taken off after its upload, not just that
        // the file arrived.
        waitFor(() -> queue.list() != null && queue.list().length == 0);
        assertEquals(0, queue.list().length);

        // only asserts exactly one match, so a folder created twice fails here; the chain checked
        // is root, app folder, camera folder, day folder, video.
        DriveServer.DriveFile app = only(GOOGLE, f -> f.name.equals(context.getString(R.string.app_name)));
        assertEquals(DriveServer.MIME_FOLDER, app.mimeType);
        assertEquals(Collections.singletonList("root"), app.parents);
        DriveServer.DriveFile camera = only(GOOGLE, f -> f.parents.contains(app.id));
        // The name passed to the CameraStorage constructor in startCameraStorage.
        assertEquals("Garden", camera.name);
        assertEquals(CAM, camera.appProperties.get("cameraId"));
        DriveServer.DriveFile day = only(GOOGLE, f -> f.parents.contains(camera.id));
        // Day folders are named by the first eight characters of the timestamp, its day part.
        assertEquals(ts.substring(0, 8), day.name);
        assertEquals(DriveServer.MIME_FOLDER, day.mimeType);
        DriveServer.DriveFile file = only(GOOGLE, f -> f.parents.contains(day.id));
        assertEquals("vid_" + ts + ".ts", file.name);
        assertEquals("video/mp2t", file.mimeType);
        assertArrayEquals(video, file.content);
    }

    // --- the monitor fetches the video from Drive ------------------------------------------

    @Test
    public void monitorFetchesTheAlertVideoFromDrive() throws Exception {
        putCamera();
        String ts = CameraUtils.getTimeStampFromMs(System.currentTimeMillis());
        byte[] video = storeVideoAlertAtDrive(ts);
        // Opening the monitor finishes camera storage first, so the download comes only from
        // Drive.
        openWithBoxes(1);

        // the video box's snapshot asks for the video: it comes from Drive (the camera kept it
        // off Storage) into the monitor's cache, where the player's data source reads it
        java.io.File cached = CameraUtils.getMonAlarmVideoCacheFile(context, CAM, ts);
        // Waiting for the full length before reading avoids comparing a partly written cache file.
        settle(() -> cached.length() == video.length);
        assertArrayEquals(video, java.nio.file.Files.readAllBytes(cached.toPath()));
        String fileId = only(GOOGLE, f -> f.name.equals("vid_" + ts + ".ts")).id;
        // DriveServer records requests as method, path and query; alt=media is the content
        // download.
        assertTrue("downloaded from Drive", DriveServer.requests().contains("GET /drive/v3/files/" + fileId + "?alt=media"));
    }

    // --- a deleted alert video is deleted at Drive by MonitorWorker deleteAtGDrive ---------

    @Test
    public void deletedAlertVideoIsDeletedAtDrive() throws Exception {
        putCamera();
        String ts = CameraUtils.getTimeStampFromMs(System.currentTimeMillis());
        storeVideoAlertAtDrive(ts);
        // The deletion returns the work id; its constraints hold the job back until
        // setAllConstraintsMet releases it.
        java.util.UUID job = java.util.UUID.fromString(AlertsTest.deleteOnlyAlert(openWithBoxes(1)).id);
        androidx.work.testing.WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(job);
        assertEquals(WorkInfo.State.SUCCEEDED, awaitWork(job, WorkInfo.State.SUCCEEDED).getState());

        assertNull("video deleted at Drive", find(GOOGLE, f -> f.name.equals("vid_" + ts + ".ts")));
        // Only the video file is removed; an emptied day folder is left.
        assertNotNull("its day folder stays", find(GOOGLE, f -> f.name.equals(ts.substring(0, 8))));
    }

    /**
     * Alerts of two days deleted on the camera (a monitor's deleteAlarms), the older day without a folder
     * at Drive: the newer day's video is deleted at Drive all the same.
     */
    @Test
    public void deletedAlertsOfTwoDaysAreDeletedAtDriveWhenTheFirstDayHasNoFolder() throws Exception {
        String ts = CameraUtils.getTimeStampFromMs(System.currentTimeMillis());
        storeVideoAlertAtDrive(ts);
        // the camera starts again and lists its day folders at Drive
        cameraStorage.finish();
        // The restarted sender lists its day folders at Drive; field reads its private state by
        // reflection.
        startCameraStorage();
        Object sender = field(cameraStorage, "gDriveSender");
        // Deleting before the listing is filled would not test the folder lookup, so the test
        // waits for a non-empty cameraFolderList.
        waitFor(() -> field(sender, "cameraFolderList") != null && !((List<?>) field(sender, "cameraFolderList")).isEmpty());

        // Yesterday at 101500: nothing was uploaded for that day, so it has no folder at Drive and
        // comes first in the array.
        String older = CameraUtils.getTimeStampDayPartOfRelativeDay(-1) + "_101500";
        cameraStorage.deleteAlarmTimeStamps(context, new org.json.JSONArray().put(older).put(ts), true);
        waitFor(() -> find(GOOGLE, f -> f.name.equals("vid_" + ts + ".ts")) == null);
        assertNull("video deleted at Drive", find(GOOGLE, f -> f.name.equals("vid_" + ts + ".ts")));
    }

    // --- rules of the monitor's Drive look-ups (GoogleDriveLoader) -------------------------------

    /**
     * The monitor keeps the Drive folders and video ids it found: a later video of a known day is
     * found by listing only what changed since the last listing; an earlier video missing from the
     * known day counts as absent without asking Drive.
     */
    @Test
    public void knownDayIsListedOnlyForNewerVideosAndEarlierMissingOnesAreAbsent() throws Exception {
        // Nine characters, the day part plus its separator, so day + "101500" forms a full
        // timestamp.
        String day = CameraUtils.getTimeStampFromMs(System.currentTimeMillis()).substring(0, 9);
        storeVideoAlertAtDrive(day + "101500");
        GoogleDriveLoader loader = GoogleDriveLoader.getInstance();
        java.io.File out = new java.io.File(context.getCacheDir(), "drive.ts");
        // The first fetch lists the day and lets the loader keep its folder and video ids.
        awaitTask(loader.getVideoFile(context, CAM, day + "101500", out));

        byte[] later = storeVideoAlertAtDrive(day + "101600");
        // Counting first lets the sublist hold only the second fetch's requests.
        int asked = DriveServer.requests().size();
        awaitTask(loader.getVideoFile(context, CAM, day + "101600", out));
        assertArrayEquals(later, java.nio.file.Files.readAllBytes(out.toPath()));
        List<String> since = DriveServer.requests().subList(asked, DriveServer.requests().size());
        assertTrue(since.toString(), since.stream().anyMatch(r -> r.contains("and mimeType = 'video/mp2t' and modifiedTime >= '")));
        // A query ending right after the mimeType clause would be a full relisting of the day,
        // which must not happen.
        assertFalse(since.toString(), since.stream().anyMatch(r -> r.contains("and mimeType = 'video/mp2t'&")));

        asked = DriveServer.requests().size();
        // 101530 lies before the newest known video 101600 and is not among the known ones, so the
        // task fails with no request made.
        com.google.android.gms.tasks.Task<Void> missing = loader.getVideoFile(context, CAM, day + "101530", out);
        waitFor(missing::isComplete);
        assertFalse(missing.isSuccessful());
        assertEquals(asked, DriveServer.requests().size());
    }

    // --- the camera side ------------------------------------------------------------------------

    /**
     * The camera of this user with Drive storage switched on and the cloud off in its storage
     * settings ("ishr" as StorageFragment writes it, applied as newCameraConfig applies it)
     * stores a recorded alert video as MotionCapturer2 hands it over; returns the video's bytes
     * once its upload to Drive is done.
     */
    private byte[] storeVideoAlertAtDrive(String ts) throws Exception {
        // The first call starts camera storage; later calls in the same test reuse it.
        if (cameraStorage == null) startCameraStorage();
        byte[] packet = new byte[188];
        // Filling from the timestamp's hash makes videos of different timestamps differ in
        // content.
        java.util.Arrays.fill(packet, (byte) ts.hashCode());
        packet[0] = 0x47;
        // Two equal segments, so the stored video is their concatenation: 2 × 188 = 376 bytes,
        // rebuilt below for the return value.
        byte[][] segments = {packet.clone(), packet.clone()};
        // Drive storage and store-not-Fb flags come from the settings applied in
        // startCameraStorage.
        AlarmDataCodec.VideoAlarmData vad = new AlarmDataCodec.VideoAlarmData("640x480", 2.0f, 0, false,
                camConfig.getAlarmStorage().isGDrive(), Collections.singletonList(new AlarmDataCodec.VideoBlockData(
                        new android.graphics.Point(2, 2), 10, 500, 0, new int[]{1, 20, 3, 4})), camConfig.isStoreNotFb(context));
        // Saving runs on its own thread while the test polls Drive; the IOException is rethrown
        // unchecked since a Runnable can't throw it.
        Thread capturer = new Thread(() -> {
            try {
                cameraStorage.saveAndStoreAlarmVideo(segments, ts, vad);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        capturer.start();
        waitFor(() -> find(GOOGLE, f -> f.name.equals("vid_" + ts + ".ts")) != null);
        // The bounded join keeps a blocked save from hanging the test; the assertion below decides
        // the result.
        capturer.join(1000);
        assertNotNull("video uploaded to Drive", find(GOOGLE, f -> f.name.equals("vid_" + ts + ".ts")));
        byte[] video = new byte[376];
        System.arraycopy(packet, 0, video, 0, 188);
        System.arraycopy(packet, 0, video, 188, 188);
        return video;
    }

    private CameraSettingsManager camConfig;

    private void startCameraStorage() throws Exception {
        signIn();
        AppSettings.getInstance(context).setCameraId(CAM);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera index 0 facing back is registered with ShadowCamera before CameraSettingsManager
        // is built.
        ShadowCamera.addCameraInfo(0, info);
        camConfig = new CameraSettingsManager(context, true);
        // Starts from the current alarm storage string, so only the Drive and cloud switches
        // change before it is written back under "ishr".
        LiveFeedUtils.BackupStorage storage = new LiveFeedUtils.BackupStorage(camConfig.getAlarmStorage().toString());
        storage.setGDrive(true);
        storage.setCloud(false);
        camConfig.setCameraSettings(new JSONObject().put("ishr", storage.toString()));
        CameraStates states = CameraStates.getInstance(context);
        cameraStorage = new CameraStorage(context, states, new FirestoreCameraSender(context, camConfig, states), "Garden");
        // Checks the applied setting rather than assuming it, as the message handler does.
        if (camConfig.getAlarmStorage().isGDrive()) cameraStorage.setStorageTypeGDrive(); // MessageHandler on "ishr"
    }

    // --- the monitor side (as AlertsTest reaches the alerts screen) -----------------------------

    /** Opens the alerts screen from the monitor's camera box and waits for the boxes of the opened day. */
    AlertsActivity openWithBoxes(int boxes) throws Exception {
        // Null afterwards, so stopCameraStorage doesn't finish it twice and a later upload starts
        // a new one.
        if (cameraStorage != null) cameraStorage.finish();
        cameraStorage = null;
        AlertsActivity a = AlertsTest.openAlertsAsMonitor().get();
        settle(() -> items(a, AlertsGroup.class).size() == boxes);
        // settle may end without the count reached; this assertion reports the actual number.
        assertEquals(boxes, items(a, AlertsGroup.class).size());
        return a;
    }

    // --- Drive contents -------------------------------------------------------------------------

    private static DriveServer.DriveFile find(String owner, java.util.function.Predicate<DriveServer.DriveFile> p) {
        // Returns the first match in DriveServer's order, or null when none matches.
        for (DriveServer.DriveFile f : DriveServer.files(owner)) if (p.test(f)) return f;
        return null;
    }

    private static DriveServer.DriveFile only(String owner, java.util.function.Predicate<DriveServer.DriveFile> p) {
        List<DriveServer.DriveFile> found = new ArrayList<>();
        for (DriveServer.DriveFile f : DriveServer.files(owner)) if (p.test(f)) found.add(f);
        // The message lists every match, so a duplicate shows which files clashed.
        assertEquals(found.toString(), 1, found.size());
        return found.get(0);
    }
}
