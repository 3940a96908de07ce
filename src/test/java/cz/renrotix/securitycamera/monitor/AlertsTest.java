/*
 * Exercises the monitor's alerts screen under Robolectric: each test writes a camera document to
 * Firestore, alert records under alarms/{user}/{camera} in the Realtime Database and media files
 * under {user}/{camera} in Storage. It then opens AlertsActivity through the camera box button of
 * MonitorActivity. Tests advance the main looper and WorkManager until the list, the backend nodes
 * or the exported MediaStore entries reach the expected state. All helpers share CAM and UID, so
 * every record lands where the listed camera's screen looks. settle and awaitWork never fail by
 * themselves, so each wait is followed by an assert.
 */
package cz.renrotix.securitycamera.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import cz.renrotix.securitycamera.AppTestBase;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.FcmDataService;
import cz.renrotix.securitycamera.stub.FunctionsServer;
import unnamed.AlarmDataCodec;
import unnamed.NamedItem;
import unnamed.ViewIds;

/** Alerts of a camera on the monitor, reached from the camera box. */
public class AlertsTest extends AppTestBase {
    /**
     * Both ids are path keys in every record the helpers write: the Firestore document id, the
     * alarms children and the Storage folder names, so a record written with other keys would not
     * appear on the opened screen.
     */
    static final String CAM = "camera-0000000000001";
    static final String UID = "uid-1";

    /** Today's time stamp "yyyyMMdd_HHmmss" at the given time of day. */
    static String today(String hhmmss) {
        // The date part uses the default time zone at call time, so a test that changes the
        // default gets that zone's date. For example, on the day 20240105, today("101500") gives
        // "20240105_101500", the 15-character layout the path helpers cut up.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "_" + hhmmss;
    }

    /** The user's camera (app code 300, switched on) as the camera registers it. */
    static void putCamera() throws Exception {
        // Delegates with online false, so the status map gets no "online" key at all.
        putCamera(false);
    }

    /** The user's camera, online when its status reports so (then the monitor may fetch media from it). */
    static void putCamera(boolean online) throws Exception {
        Map<String, Object> status = new HashMap<>();
        status.put("appCode", 300L);
        status.put("on", true);
        // The key is only added when true; an offline camera has the key absent rather than set to
        // false.
        if (online) status.put("online", true);
        Map<String, Object> cam = new HashMap<>();
        cam.put("userId", UID);
        cam.put("name", "Garden");
        // serverTimestamp is a sentinel that Firestore replaces with the server time when the
        // write is applied.
        cam.put("created", com.google.firebase.firestore.FieldValue.serverTimestamp());
        cam.put("fbToken", "token-camera");
        cam.put("status", status);
        cam.put("settings", new HashMap<String, Object>());
        // set replaces the whole document at cameras/CAM; the returned write task is not awaited
        // before the tests go on.
        FirebaseFirestore.getInstance().collection("cameras").document(CAM).set(cam);
    }

    /** An image alert as AlarmSender stores it (camera app 158+: the media node). */
    static void putImageAlert(String ts) {
        AlarmDataCodec.ImageAlarmData data = new AlarmDataCodec.ImageAlarmData("320x240", "2x2", 10, new int[]{1, 20, 3, 4}, false, false, false, false);
        // The node path is media/{day}/{time}: for "20240105_080000", substring(0, 8) is
        // "20240105" and substring(9, 15) is "080000", skipping the underscore at index 8, so
        // every ts must keep that layout.
        FirebaseDatabase.getInstance().getReference().child("alarms").child(UID).child(CAM).child("media")
                .child(ts.substring(0, 8)).child(ts.substring(9, 15)).setValue(data.getHashMapRtdb158());
    }

    /** A video alert as AlarmSender stores it (always the media node). */
    static void putVideoAlert(String ts, float seconds) {
        // Delegates with the Drive copy off.
        putVideoAlert(ts, seconds, false);
    }

    /** A video alert as AlarmSender stores it, also kept at the user's Google Drive when gDrive is set. */
    static void putVideoAlert(String ts, float seconds, boolean gDrive) {
        // Delegates with notFb false, so the video is also stored in the Firebase backend.
        putVideoAlert(ts, seconds, gDrive, false);
    }

    /** A video alert as AlarmSender stores it; with notFb the video stays on the camera (and Drive) only. */
    static void putVideoAlert(String ts, float seconds, boolean gDrive, boolean notFb) {
        // A single motion block keeps the record minimal while still giving the codec a complete
        // block list to encode.
        List<AlarmDataCodec.VideoBlockData> blocks = Collections.singletonList(
                new AlarmDataCodec.VideoBlockData(new Point(2, 2), 10, 500, 0, new int[]{1, 20, 3, 4}));
        // gDrive and notFb go straight into the stored record; the Drive delete test and the
        // camera-session test read them back through the screen.
        AlarmDataCodec.VideoAlarmData data = new AlarmDataCodec.VideoAlarmData("640x480", seconds, 0, false, gDrive, blocks, notFb);
        FirebaseDatabase.getInstance().getReference().child("alarms").child(UID).child(CAM).child("media")
                .child(ts.substring(0, 8)).child(ts.substring(9, 15)).setValue(data.getHashMapRtdb());
    }

    /** A file as the camera uploads it to Storage ({user}/{camera}/{name}). */
    static void putStorageFile(String name, byte[] bytes) {
        // name is the object's file name, such as "img_{ts}_s.jpg" for a small image or
        // "vid_{ts}.ts" for a video; the upload task is not awaited.
        FirebaseStorage.getInstance().getReference().child(UID + "/" + CAM + "/" + name).putBytes(bytes);
    }

    /** A node of the camera's alerts at the backend (alarms/{user}/{camera}/{path}). */
    static DataSnapshot rtdb(String path) {
        // getResult is taken right after get without waiting, so the read must be complete when
        // get returns. A missing node yields a snapshot whose exists() is false, which the delete
        // test relies on.
        return FirebaseDatabase.getInstance().getReference().child("alarms").child(UID).child(CAM).child(path).get().getResult();
    }

    /** Opens the alerts screen from the camera box and waits for the boxes of the opened day. */
    AlertsActivity openWithBoxes(int boxes) throws Exception {
        AlertsActivity a = openAlertsFromCameraBox().get();
        // AlertsGroup covers both image boxes and video timelines, so a day with one ImageBox and
        // one AlarmTimeline counts as 2. The assert after settle turns a timeout into a failure
        // that shows the actual count.
        settle(() -> items(a, AlertsGroup.class).size() == boxes);
        assertEquals(boxes, items(a, AlertsGroup.class).size());
        return a;
    }

    /**
     * Deletes the only alert of the opened day from its long-press menu, once the undo time has
     * passed; returns MonitorWorker's deleteAtGDrive job that the delete enqueues.
     */
    static androidx.work.impl.model.WorkSpec deleteOnlyAlert(AlertsActivity a) throws Exception {
        RecyclerView list = a.findViewById(ViewIds.alerts_recycler2);
        // The long click on position 0 marks the first list item, so the delete menu item that
        // follows acts on it.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        shadowOf(a).clickMenuItem(ViewIds.action_alarms_delete);
        // 4500 ms of looper time runs past the 4 s undo window measured in the delete test, so the
        // mass delete call can go out; the next line waits until it has.
        ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);
        settle(() -> !FunctionsServer.calls("alarmsMassDeleteC").isEmpty());
        // WorkManagerImpl exposes the stored WorkSpec, whose input Data and constraints the public
        // WorkInfo does not carry.
        androidx.work.impl.WorkManagerImpl wm = androidx.work.impl.WorkManagerImpl.getInstance(a);
        androidx.work.impl.model.WorkSpec job = null;
        // Every MonitorWorker job is tagged with the worker's class name; the job kind is read
        // from its input. If several jobs match, the last one listed wins.
        for (WorkInfo info : wm.getWorkInfosByTag(MonitorWorker.class.getName()).get()) {
            androidx.work.impl.model.WorkSpec spec = wm.getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString());
            if ("deleteAtGDrive".equals(spec.input.getString("cz.renrotix.securitycamera.workerManagerTag"))) job = spec;
        }
        assertNotNull("deleteAtGDrive enqueued", job);
        return job;
    }

    /** Starts the monitor home, taps the alerts button of the camera box and starts the intent it builds. */
    ActivityController<AlertsActivity> openAlertsFromCameraBox() throws Exception {
        // signIn from the base class runs first; openAlertsAsMonitor then only sets the monitor's
        // own settings.
        signIn();
        return openAlertsAsMonitor();
    }

    /** The signed-in user's monitor home: taps the alerts button of the camera box and starts the intent it builds. */
    static ActivityController<AlertsActivity> openAlertsAsMonitor() throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Both settings are written before MonitorActivity is built, so they are in place when its
        // setup runs.
        AppSettings.getInstance(context).setIAm(2);
        AppSettings.getInstance(context).setMonitorId("mon-1"); // as the monitor's registration leaves it
        // setup drives the activity through create, start and resume in one call.
        MonitorActivity monitor = Robolectric.buildActivity(MonitorActivity.class).setup().get();
        // The alerts button exists only once the camera box is shown, so this waits for the camera
        // list to load before the button is looked up.
        waitFor(() -> monitor.findViewById(ViewIds.monitor_btn_alerts) != null);
        View alerts = monitor.findViewById(ViewIds.monitor_btn_alerts);
        assertNotNull("camera box shown", alerts);
        alerts.performClick();
        // Robolectric records the started intent instead of launching it. Reading it back lets the
        // test check its target and then start AlertsActivity with the very same extras.
        Intent intent = shadowOf(monitor).getNextStartedActivity();
        assertEquals(AlertsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AlertsActivity> c = Robolectric.buildActivity(AlertsActivity.class, intent).setup();
        return c;
    }

    /** Like waitFor, but also moves the looper clock on, for the app's delayed posts (batched list updates). */
    static void settle(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // There are at most 100 rounds, each moving the main looper clock 100 ms and sleeping 10
        // ms so background threads can progress: up to 10 s of looper time. It returns silently on
        // timeout, so callers assert the condition afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /**
     * Keeps the screen's list order and drops items of other types; items(a, DayHeader.class)
     * gives the day headers top to bottom.
     */
    static <T> List<T> items(AlertsActivity a, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (NamedItem i : a.normalFragmentRequestData()) if (type.isInstance(i)) out.add(type.cast(i));
        return out;
    }

    @Test
    public void alertsByDayShowTodayWithImageAndVideoBoxes() throws Exception {
        putCamera();
        putImageAlert(today("101500"));
        putImageAlert(today("101510"));
        putVideoAlert(today("111000"), 4f);
        putImageAlert("20240105_080000");
        AlertsActivity a = openAlertsFromCameraBox().get();
        // Waits for both headers and the timeline together, because list updates are batched and
        // reach the list in parts.
        settle(() -> items(a, DayHeader.class).size() == 2 && !items(a, AlarmTimeline.class).isEmpty());

        List<DayHeader> days = items(a, DayHeader.class);
        assertEquals(2, days.size());
        assertTrue(days.get(0).isToday());
        assertTrue(days.get(0).isExpanded());
        // The count of 3 covers today's two images and the video. The two images 10 s apart share
        // one ImageBox (two alerts, checked below), while the video gets its own AlarmTimeline.
        assertEquals(3, days.get(0).getDayData().getCount());
        // Days are listed newest first, so the second header is the older day.
        assertEquals("20240105", days.get(1).getId());
        // Only one ImageBox is listed, so the older day's image adds no box while that day is not
        // expanded.
        assertEquals(1, items(a, ImageBox.class).size());
        assertEquals(2, items(a, ImageBox.class).get(0).getAlarmsData().size());
        assertEquals(1, items(a, AlarmTimeline.class).size());
        RecyclerView list = a.findViewById(ViewIds.alerts_recycler2);
        // The adapter's count equals the screen's data list, so the items checked above are
        // exactly what the RecyclerView shows.
        assertEquals(a.normalFragmentRequestData().size(), list.getAdapter().getItemCount());

        // the backend keeps the day summary the monitor lists
        DataSnapshot day = FirebaseDatabase.getInstance().getReference()
                .child("alarms").child(UID).child(CAM).child("days").child(today("000000").substring(0, 8)).get().getResult();
        assertEquals(3L, day.child("count").getValue());
        // lastTimeStamp is the latest of today's three alerts, the 11:10:00 video, although the
        // 2024 alert was written after it.
        assertEquals(today("111000"), day.child("lastTimeStamp").getValue());
    }

    @Test
    public void mediaOfTheBoxesIsFetchedFromStorage() throws Exception {
        putCamera();
        String ts = today("101500");
        putImageAlert(ts);
        putStorageFile("img_" + ts + "_s.jpg", "small-image".getBytes());
        openWithBoxes(1);
        // The cache file of the small image is keyed by camera and alert time stamp; it appears
        // only after the download from Storage finishes.
        java.io.File cached = unnamed.CameraUtils.getMonAlarmImageSCacheFile(context, CAM, ts);
        settle(cached::exists);
        assertEquals("small-image", new String(java.nio.file.Files.readAllBytes(cached.toPath())));
    }

    @Test
    public void recordedVideoPlaysItsPlaylistReadFromStorage() throws Exception {
        putCamera();
        String ts = today("111000");
        putVideoAlert(ts, 4f);
        putStorageFile("vid_" + ts + ".ts", "ts-segment".getBytes());
        AlertsActivity a = openWithBoxes(1);
        AlarmTimeline video = items(a, AlarmTimeline.class).get(0);
        // Opening the preview of the timeline adds the video preview fragment, which the settle
        // below waits for by its tag.
        a.onPreviewClick(video);
        settle(() -> a.getSupportFragmentManager().findFragmentByTag("FragmentAlertsVideosPreview") != null);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("FragmentAlertsVideosPreview"));

        // the playlist the player gets, and the segment it names, read through the app's data source
        AlarmVideoDataSource.Factory factory = new AlarmVideoDataSource.Factory(context, CAM, video.getM3u8(), a.getMediaFileRequester());
        androidx.media3.datasource.DataSource playlist = factory.createDataSource(4);
        // The "alarm.m3u8" URI yields the playlist text. The assert passes the playlist as its
        // message, so a failure prints it.
        String m3u8 = new String(read(playlist, android.net.Uri.parse("alarm.m3u8")));
        // "#EXTINF:4.0" comes from the 4 s the alert was written with, and the file URI names the
        // segment uploaded above.
        assertTrue(m3u8, m3u8.contains("#EXTINF:4.0,\nfile:///vid_" + ts + ".ts"));
        byte[][] segment = new byte[1][];
        // The segment is read on another thread so that settle can keep moving the main looper
        // while the read waits for its fetch. An IOException leaves an empty array, which ends the
        // wait and fails the equality assert.
        Thread reader = new Thread(() -> {
            try {
                segment[0] = read(factory.createDataSource(1), android.net.Uri.parse("file:///vid_" + ts + ".ts"));
            } catch (java.io.IOException e) {
                segment[0] = new byte[0];
            }
        });
        reader.start();
        settle(() -> segment[0] != null);
        assertEquals("ts-segment", new String(segment[0]));
    }

    /**
     * Looks only at the first WorkInfo with the tag and is true once it is SUCCEEDED, FAILED or
     * CANCELLED; an empty list counts as not finished. Checked exceptions are rethrown unchecked
     * so it fits a BooleanSupplier.
     */
    static boolean finished(WorkManager wm, String tag) {
        try {
            List<androidx.work.WorkInfo> infos = wm.getWorkInfosByTag(tag).get();
            return !infos.isEmpty() && infos.get(0).getState().isFinished();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] read(androidx.media3.datasource.DataSource source, android.net.Uri uri) throws java.io.IOException {
        // The source must be opened with a DataSpec before read is called.
        source.open(new androidx.media3.datasource.DataSpec(uri));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies in 4 KiB chunks until read returns a non-positive count; the end-of-input result
        // of a media3 DataSource is negative.
        for (int n; (n = source.read(buf, 0, buf.length)) > 0; ) out.write(buf, 0, n);
        source.close();
        return out.toByteArray();
    }

    @Test
    public void imageSlideshowPlaysToTheLastImage() throws Exception {
        putCamera();
        putImageAlert(today("101500"));
        putImageAlert(today("101505"));
        putImageAlert(today("101510"));
        AlertsActivity a = openWithBoxes(1);
        ImageBox box = items(a, ImageBox.class).get(0);
        a.onPreviewClick(box);
        settle(() -> a.findViewById(ViewIds.preview_btn_play2) != null);
        // the box shows its latest image: play starts again from the first and stops at the last
        assertEquals(2, box.alertPosition);
        a.findViewById(ViewIds.preview_btn_play2).performClick();
        // The click resets the position to 0 at once, before any looper time passes.
        assertEquals(0, box.alertPosition);
        // Playback advances on looper time; settle moves the clock until the position reaches the
        // last index, 2.
        settle(() -> box.alertPosition == 2);
        assertEquals(2, box.alertPosition);
    }

    @Test
    public void deletedDayCanBeRestoredThenIsDeletedAtTheBackend() throws Exception {
        putCamera();
        String ts = today("101500");
        putImageAlert(ts);
        putImageAlert(today("101510"));
        putStorageFile("img_" + ts + "_s.jpg", "small-image".getBytes());
        AlertsActivity a = openWithBoxes(1);
        java.io.File cached = unnamed.CameraUtils.getMonAlarmImageSCacheFile(context, CAM, ts);
        // Waiting for the cache file first lets the end of the test prove that the delete removes
        // it.
        settle(cached::exists);
        RecyclerView list = a.findViewById(ViewIds.alerts_recycler2);

        // The long click marks the day at position 0, and the menu delete then acts on that mark.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        shadowOf(a).clickMenuItem(ViewIds.action_alarms_delete);
        // The boxes leave the list at once, before the backend hears of anything.
        assertTrue(items(a, AlertsGroup.class).isEmpty());
        settle(() -> a.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        View undo = a.findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull("undo offered", undo);
        undo.performClick();
        settle(() -> items(a, AlertsGroup.class).size() == 1);
        assertEquals(1, items(a, AlertsGroup.class).size());
        // After the undo, no mass delete call was made.
        assertTrue(FunctionsServer.calls("alarmsMassDeleteC").isEmpty());

        // the restored alerts are still marked: delete again; the backend hears of it when the 4 s undo time ran out
        shadowOf(a).clickMenuItem(ViewIds.action_alarms_delete);
        // 3500 ms stays short of the 4 s undo window, so the next line still expects no call.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertTrue(FunctionsServer.calls("alarmsMassDeleteC").isEmpty());
        // Waits until both the backend call and the removal of the media node have happened.
        settle(() -> !FunctionsServer.calls("alarmsMassDeleteC").isEmpty() && !rtdb("media").exists());
        // Exactly one call across both deletes shows that the undone delete was never sent.
        assertEquals(1, FunctionsServer.calls("alarmsMassDeleteC").size());
        assertTrue(!rtdb("media").exists());
        // the day is gone at the backend: its cached media go too (MonitorWorker "deleteCachedMedia")
        settle(() -> !rtdb("days").exists() && !cached.exists());
        assertTrue(!rtdb("days").exists());
        assertTrue(!cached.exists());
    }

    /** An alert removed at the backend (another monitor deleted it) leaves the monitor's list. */
    static void removeAlerts(String... ts) {
        Map<String, Object> gone = new HashMap<>();
        // Each key is a "{day}/{time}" path below media. A null value deletes that path in a
        // Realtime Database update, and all the given alerts go in one updateChildren call.
        for (String t : ts) gone.put(t.substring(0, 8) + "/" + t.substring(9, 15), null);
        FirebaseDatabase.getInstance().getReference().child("alarms").child(UID).child(CAM).child("media").updateChildren(gone);
    }

    @Test
    public void imageRemovedAtTheBackendLeavesItsBoxNextToAVideoBox() throws Exception {
        putCamera();
        putImageAlert(today("101500"));
        putVideoAlert(today("101510"), 4f);
        putImageAlert(today("101530"));
        // There are two groups: both images share one ImageBox even though the video lies between
        // them in time, and the video is the AlarmTimeline.
        AlertsActivity a = openWithBoxes(2);
        removeAlerts(today("101530"));
        settle(() -> items(a, ImageBox.class).get(0).getAlarmsData().size() == 1);
        List<MediaRecord> left = items(a, ImageBox.class).get(0).getAlarmsData();
        assertEquals(1, left.size());
        // The earlier image is the one left after the 10:15:30 removal.
        assertEquals(today("101500"), left.get(0).getId());
        assertEquals(1, items(a, AlarmTimeline.class).size());
    }

    @Test
    public void removalsAtTheBackendThatEmptyABoxAlsoReachTheNextBox() throws Exception {
        putCamera();
        putImageAlert(today("090000"));
        putImageAlert(today("090010"));
        putImageAlert(today("100000"));
        // The one-hour gap from 09:00:10 to 10:00:00 splits the day into two boxes under the
        // default grouping.
        AlertsActivity a = openWithBoxes(2);
        // One update removes the only alert of the later box and one alert of the earlier box;
        // both changes must reach the list.
        removeAlerts(today("100000"), today("090010"));
        settle(() -> items(a, ImageBox.class).size() == 1 && items(a, ImageBox.class).get(0).getAlarmsData().size() == 1);
        assertEquals(1, items(a, ImageBox.class).size());
        assertEquals(1, items(a, ImageBox.class).get(0).getAlarmsData().size());
    }

    @Test
    public void savedImagesGoToMediaStoreAndSharedOnesToTheChooser() throws Exception {
        putCamera();
        String ts1 = today("101500"), ts2 = today("101510");
        putImageAlert(ts1);
        putImageAlert(ts2);
        putStorageFile("img_" + ts1 + "_s.jpg", "one".getBytes());
        putStorageFile("img_" + ts2 + "_s.jpg", "two".getBytes());
        AlertsActivity a = openWithBoxes(1);
        List<MediaRecord> alerts = items(a, ImageBox.class).get(0).getAlarmsData();

        // MediaStore has no provider here: its new entries take what the worker writes
        java.io.ByteArrayOutputStream[] saved = new java.io.ByteArrayOutputStream[3];
        for (int id = 1; id <= 2; id++)
            shadowOf(context.getContentResolver()).registerOutputStream(android.content.ContentUris.withAppendedId(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), saved[id] = new java.io.ByteArrayOutputStream());
        // The two numbers of AlarmsEvent match the image and video counts of the list in every
        // call here: 2 images and 0 videos. LOW_RES exports the small images, whose bytes the
        // asserts below read back.
        a.onExportMediaRequest("exportMediaSave", new AlertsActivity.AlarmsEvent(2, 0, alerts), AlertsExportMedia.ImageExportMode.LOW_RES);
        // The save work is tagged "exportMediaSave", and finished() watches the first entry of
        // that tag.
        settle(() -> finished(WorkManager.getInstance(context), "exportMediaSave"));
        assertEquals(androidx.work.WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context).getWorkInfosByTag("exportMediaSave").get().get(0).getState());
        List<String> names = new ArrayList<>();
        for (org.robolectric.shadows.ShadowContentResolver.InsertStatement st : shadowOf(context.getContentResolver()).getInsertStatements())
            names.add(st.getContentValues().getAsString(android.provider.MediaStore.MediaColumns.DISPLAY_NAME));
        // Display names drop the "_s" of the small image file and follow the order of the alerts.
        assertEquals(java.util.Arrays.asList("img_" + ts1 + ".jpg", "img_" + ts2 + ".jpg"), names);
        // Only the first folder of RELATIVE_PATH is compared, so any subfolder the app adds below
        // Pictures is allowed.
        assertEquals(android.os.Environment.DIRECTORY_PICTURES, shadowOf(context.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(android.provider.MediaStore.MediaColumns.RELATIVE_PATH).split("/")[0]);
        assertEquals("one", saved[1].toString());
        assertEquals("two", saved[2].toString());

        a.onExportMediaRequest("exportMediaShare", new AlertsActivity.AlarmsEvent(2, 0, alerts), AlertsExportMedia.ImageExportMode.LOW_RES);
        Intent[] chooser = new Intent[1];
        // Each poll also consumes a started intent, so the loop stops at the first activity
        // started after the share request.
        settle(() -> (chooser[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // Both images travel in one ACTION_SEND_MULTIPLE intent wrapped in the chooser.
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void commLogsAreUploadedOnRequest() throws Exception {
        putCamera();
        openAlertsFromCameraBox();
        Map<String, String> data = new HashMap<>();
        data.put("jsonData", "{\"objType\":\"getCommLogs\"}");
        // The FCM message carries the request type getCommLogs inside its jsonData field.
        com.google.firebase.messaging.FirebaseMessaging.deliverStandIn(context,
                new com.google.firebase.messaging.RemoteMessage.Builder("monitor").setData(data).build());
        // Robolectric records started services without running them, so each FcmDataService intent
        // from the delivery is created and started by hand.
        for (Intent fcm; (fcm = shadowOf((android.app.Application) context).getNextStartedService()) != null; )
            if (fcm.getComponent() != null && fcm.getComponent().getClassName().equals(FcmDataService.class.getName()))
                Robolectric.buildService(FcmDataService.class, fcm).create().startCommand(0, 1);
        // Waits until at least one object is listed under the user's Storage folder.
        settle(() -> !FirebaseStorage.getInstance().getReference().child(UID).listAll().getResult().getItems().isEmpty());
        String name = FirebaseStorage.getInstance().getReference().child(UID).listAll().getResult().getItems().get(0).getName();
        // The log name joins the monitor id set in openAlertsAsMonitor with today's date in the
        // default zone.
        assertEquals("mon-1_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log", name);
    }

    @Test
    public void alertsTipsShowOnTheFifthVisitUntilDone() throws Exception {
        putCamera();
        putImageAlert(today("101500"));
        // The first opening counts as visit 1; its intent is reused so later visits open the same
        // camera.
        Intent intent = openAlertsFromCameraBox().get().getIntent();
        AlertsActivity a = null;
        // Covers visits 2 to 5. Each round first checks that the previous visit showed no tip,
        // then builds a new activity and waits for its day headers so the visit completes.
        for (int visit = 2; visit <= 5; visit++) {
            assertTrue(a == null || !a.isShowingTip());
            a = Robolectric.buildActivity(AlertsActivity.class, intent).setup().get();
            AlertsActivity shown = a;
            settle(() -> !items(shown, DayHeader.class).isEmpty());
        }
        // Only the fifth visit shows the tip, with the help fragment added under its tag.
        assertTrue(a.isShowingTip());
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("FragmentHelpAlerts"));
        a.findViewById(ViewIds.help_gesture_btn_done).performClick();
        AlertsActivity last = a;
        settle(() -> last.getSupportFragmentManager().findFragmentByTag("FragmentHelpAlerts") == null);
        assertTrue(!a.isShowingTip());
        // After the done button, HelpTipsManager reports the tip read with key 3 as confirmed.
        assertEquals(unnamed.HelpTipsManager.RESULT_YES, unnamed.HelpTipsManager.isTipConfirmed(context, 3));
    }

    @Test
    public void boxesGroupAlertsCloseInTimeWithinOneCameraDay() throws Exception {
        // The previous default zone is kept and restored in finally, so later tests in the same
        // JVM see the original zone.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // the monitor is far from the camera: days and gaps still follow the camera's time stamps
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Pacific/Kiritimati"));
        try {
            putCamera();
            // today() now uses the Kiritimati date, so "today" follows the changed zone, as do the
            // headers compared below.
            putImageAlert(today("100000"));
            putImageAlert(today("100400"));
            putImageAlert(today("102000"));
            putImageAlert("20240105_235800");
            putImageAlert("20240106_000100");
            // There are two groups on today's day: 10:00:00 and 10:04:00 are 4 minutes apart and
            // share a box, while 10:20:00 comes 16 minutes later and gets its own. The 2024 alerts
            // add no boxes while their days stay collapsed.
            AlertsActivity a = openWithBoxes(2);
            // default grouping: alerts at most 5 minutes apart share a box
            List<Integer> sizes = new ArrayList<>();
            for (ImageBox b : items(a, ImageBox.class)) sizes.add(b.getAlarmsData().size());
            Collections.sort(sizes);
            assertEquals(java.util.Arrays.asList(1, 2), sizes);
            List<String> days = new ArrayList<>();
            for (DayHeader d : items(a, DayHeader.class)) days.add(d.getId() + ":" + d.getDayData().getCount());
            // Days are listed newest first, each with its own count: 23:58 and 00:01 fall on two
            // days because the day comes from the time stamp, not from the monitor's zone.
            assertEquals(java.util.Arrays.asList(today("000000").substring(0, 8) + ":3", "20240106:1", "20240105:1"), days);

            // grouping of 1 minute from the menu: every alert gets its own box
            shadowOf(a).clickMenuItem(ViewIds.action_alarms_grouping);
            settle(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
            ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            settle(() -> items(a, ImageBox.class).size() == 3);
            assertEquals(3, items(a, ImageBox.class).size());

            // two minutes apart across the camera's midnight: two days, two boxes
            clickHeader(a, items(a, DayHeader.class).get(1));
            clickHeader(a, items(a, DayHeader.class).get(2));
            settle(() -> items(a, ImageBox.class).size() == 5);
            assertEquals(5, items(a, ImageBox.class).size());
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    // --- export of images as video and of videos, its notification and cancel; the delete at Drive ---

    /** A small alert image as the camera uploads it (a real JPEG). */
    static byte[] jpeg(int width, int height) throws java.io.IOException {
        // The image has the given size and default black pixels, encoded as a real JPEG so that
        // code which decodes it gets a valid image.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Image alerts of one box with their small images in Storage; returns their ids. */
    static List<String> putImageAlertsWithImages(String... times) throws java.io.IOException {
        // Ids are returned in the order of the given times, which is also the order of the alerts
        // in the box.
        List<String> ids = new ArrayList<>();
        for (String t : times) {
            String ts = today(t);
            ids.add(ts);
            putImageAlert(ts);
            putStorageFile("img_" + ts + "_s.jpg", jpeg(320, 240));
        }
        return ids;
    }

    /**
     * The device's H.264 encoder (Robolectric registers none): each raw frame becomes one 6 byte
     * access unit numbered from 0; the encoder waits for the gate before it takes a frame.
     */
    static void addH264Encoder(java.util.concurrent.CountDownLatch gate) {
        // The counter lives in a one-element array so the lambda can change it; each call starts a
        // fresh counter at 0.
        int[] frames = {0};
        // The input buffer is 320 * 240 * 3 / 2 = 115200 bytes, one 320x240 frame at 1.5 bytes per
        // pixel. The 64-byte output buffer holds the 6-byte unit.
        org.robolectric.shadows.ShadowMediaCodec.addEncoder("video/avc", new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(
                320 * 240 * 3 / 2, 64, (in, out) -> {
                    // An empty input buffer produces no output and does not advance the counter.
                    if (!in.hasRemaining()) return;
                    try {
                        // Waits at most 10 s; a latch already at 0 never blocks, and after a
                        // timeout the frame is still encoded.
                        gate.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                    // Marks the whole raw frame as consumed.
                    in.position(in.limit());
                    // The last byte is the frame number: the 4-image export yields units ending in
                    // 0, 1, 2 and 3, 24 bytes in all.
                    out.put(new byte[]{0, 0, 0, 1, 0x65, (byte) frames[0]++});
                }));
    }

    /**
     * A 4 s alert video as the camera records it: H.264 (10 fps, a key frame every 2 s) and AAC
     * packets cut by its live stream (LiveTsStream) into 2 s TS segments, stored one after the other.
     */
    static byte[] cameraVideo() throws java.io.IOException {
        unnamed.LiveTsStream stream = new unnamed.LiveTsStream(1, unnamed.LiveTsStream.STREAM_TYPE_AAC_H264_MIXED, 5, 0);
        stream.start(new unnamed.AudioConstants(44100), new unnamed.VideoQuality(640, 480, 10, 2, 0.1f));
        stream.setAvcStreamParams(new byte[]{0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA}, new byte[]{0x68, (byte) 0xCE, 0x3C, (byte) 0x80});
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Frames f = 0 to 40 are 100_000 µs apart, 10 per second over 4 s. A key frame comes every
        // 20 frames, 2 s, at f = 0, 20 and 40.
        for (int f = 0; f <= 40; f++) {
            boolean key = f % 20 == 0;
            // The key flag picks the leading bytes that the video tests later count in the
            // exported samples, and byte 6 carries the frame number.
            byte[] nal = {0, 0, 0, 1, (byte) (key ? 0x65 : 0x41), (byte) (key ? 0x88 : 0x9A), (byte) f, 0x11, 0x22, 0x33};
            // Only segments that addEncodedPacket hands back are written, so packets still in the
            // open segment at the end are left out. The tests expect 40 video frames with key
            // frames at 0 and 20.
            unnamed.TsSegment segment = stream.addEncodedPacket((byte) 11, nal, f * 100_000L);
            if (segment != null) out.write(segment.getData());
            byte[] aac = new byte[7 + 12]; // room for the ADTS header, then the AAC frame
            java.util.Arrays.fill(aac, 7, aac.length, (byte) 0x21);
            // Each audio packet is stamped 50_000 µs after its video frame, so audio and video
            // alternate in time order.
            stream.addEncodedPacket((byte) 1, aac, f * 100_000L + 50_000L);
        }
        return out.toByteArray();
    }

    /** MediaStore has no provider here: its entry number id of the collection takes what the app writes. */
    java.io.ByteArrayOutputStream mediaStoreEntry(android.net.Uri collection, int id) {
        // The stream catches what the app writes to the MediaStore entry with that id in the
        // collection; the tests register id 1 for the first entry an export inserts.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).registerOutputStream(android.content.ContentUris.withAppendedId(collection, id), out);
        return out;
    }

    /** Runs the main looper until the work reaches the state (the worker runs on its own thread). */
    static WorkInfo awaitWork(java.util.UUID id, WorkInfo.State state) throws Exception {
        WorkManager wm = WorkManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        // There are up to 400 rounds of 100 ms looper time and a 25 ms sleep. The loop stops at
        // the wanted state or at any finished state, so a FAILED or CANCELLED work returns at once
        // and the caller's assert shows which.
        for (int i = 0; i < 400 && wm.getWorkInfoById(id).get().getState() != state && !wm.getWorkInfoById(id).get().getState().isFinished(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        return wm.getWorkInfoById(id).get();
    }

    /** The export the alerts screen enqueued last (tag "exportMedia"). */
    static java.util.UUID exportWork() throws Exception {
        WorkManager wm = WorkManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        // Waits until some exportMedia work is running or finished, so an export just enqueued is
        // listed before the ids are read.
        settle(() -> finishedOrRunning(wm));
        List<WorkInfo> infos = wm.getWorkInfosByTag("exportMedia").get();
        assertTrue("export enqueued", !infos.isEmpty());
        // The last listed entry is returned; the assert fails when no export was enqueued at all.
        return infos.get(infos.size() - 1).getId();
    }

    static boolean finishedOrRunning(WorkManager wm) {
        try {
            for (WorkInfo i : wm.getWorkInfosByTag("exportMedia").get())
                if (i.getState() == WorkInfo.State.RUNNING || i.getState().isFinished()) return true;
            return false;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Marks the first day of the list (long click on its header) and taps Save in the menu. */
    static void markDayAndSave(AlertsActivity a) {
        RecyclerView list = a.findViewById(ViewIds.alerts_recycler2);
        // Position 0 is the header of the newest day, so the long click marks that whole day.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        shadowOf(a).clickMenuItem(ViewIds.action_alarms_save);
    }

    static android.content.ContentValues lastInsert(android.content.Context context) {
        List<org.robolectric.shadows.ShadowContentResolver.InsertStatement> inserts = shadowOf(context.getContentResolver()).getInsertStatements();
        assertTrue("MediaStore entry made", !inserts.isEmpty());
        // The newest insert is the last statement; the assert fails if the export inserted
        // nothing.
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    @Test
    public void imagesSavedAsVideoAreEncodedIntoAnMp4InMovies() throws Exception {
        putCamera();
        // Four images reach the count at which the save dialog offers a video.
        List<String> ids = putImageAlertsWithImages("101500", "101505", "101510", "101515");
        // A latch already at 0, so the encoder never waits.
        addH264Encoder(new java.util.concurrent.CountDownLatch(0));
        // The video entry with id 1 collects what the muxer writes.
        java.io.ByteArrayOutputStream movie = mediaStoreEntry(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
        AlertsActivity a = openWithBoxes(1);

        // four images or more: the save dialog offers them as a video
        markDayAndSave(a);
        settle(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(WorkInfo.State.SUCCEEDED, awaitWork(exportWork(), WorkInfo.State.SUCCEEDED).getState());

        android.content.ContentValues entry = lastInsert(context);
        // The movie is named after the first alert of the box.
        assertEquals("alarm_" + ids.get(0) + ".mp4", entry.getAsString(android.provider.MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("video/mp4", entry.getAsString(android.provider.MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(android.os.Environment.DIRECTORY_MOVIES, entry.getAsString(android.provider.MediaStore.MediaColumns.RELATIVE_PATH).split("/")[0]);
        // one encoded frame per image, in the order of the alerts (the muxer shadow writes the samples)
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, 0, 0, 0, 0, 1, 0x65, 1, 0, 0, 0, 1, 0x65, 2, 0, 0, 0, 1, 0x65, 3}, movie.toByteArray());
        assertTrue("temporary mp4 removed", !unnamed.CameraUtils.getMonitorTempAlarmFile(context, "alarm_" + ids.get(0) + ".mp4").exists());
        settle(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        // The toast names the Movies folder the video went to.
        assertEquals(a.getString(unnamed.StringResources.mon_alarms_saved_toast, android.os.Environment.DIRECTORY_MOVIES),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedVideoIsTheCamerasSegmentsDemuxedIntoAnMp4InMovies() throws Exception {
        putCamera();
        String ts = today("111000");
        putVideoAlert(ts, 4f);
        // The file holds real TS segments built by cameraVideo, so the export has to demux them.
        putStorageFile("vid_" + ts + ".ts", cameraVideo());
        java.io.ByteArrayOutputStream movie = mediaStoreEntry(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
        AlertsActivity a = openWithBoxes(1);

        // videos only: nothing to choose, the export starts
        markDayAndSave(a);
        // exportWork finds the enqueued export and awaitWork waits for it to succeed.
        assertEquals(WorkInfo.State.SUCCEEDED, awaitWork(exportWork(), WorkInfo.State.SUCCEEDED).getState());

        android.content.ContentValues entry = lastInsert(context);
        assertEquals("alarm_" + ts + ".mp4", entry.getAsString(android.provider.MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(android.os.Environment.DIRECTORY_MOVIES, entry.getAsString(android.provider.MediaStore.MediaColumns.RELATIVE_PATH).split("/")[0]);
        // the samples: 40 video frames of 10 bytes (delimiter, SPS and PPS taken off) and the 38 AAC
        // frames the segments hold, without their ADTS headers; the first is the key frame
        byte[] mp4 = movie.toByteArray();
        // 856 bytes: 40 video frames of 10 bytes (400) and 38 audio frames of 12 bytes (456).
        assertEquals(40 * 10 + 38 * 12, mp4.length);
        // The first 7 bytes are the key frame's leading bytes and frame number 0, so the movie
        // starts on a key frame.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88, 0}, java.util.Arrays.copyOf(mp4, 7));
        // Key frames 0 and 20 and the 38 other frames add up to the 40 video frames.
        assertEquals(2, count(mp4, new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88}));
        assertEquals(38, count(mp4, new byte[]{0, 0, 0, 1, 0x41, (byte) 0x9A}));
    }

    /**
     * Counts overlapping matches at every start index with room for the whole pattern; for example
     * {1, 1} occurs twice in {1, 1, 1}.
     */
    static int count(byte[] data, byte[] pattern) {
        int n = 0;
        for (int i = 0; i + pattern.length <= data.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) j++;
            if (j == pattern.length) n++;
        }
        return n;
    }

    @Test
    public void exportEndingAwayIsNotifiedAndTheNotificationsCancelStopsAnExport() throws Exception {
        putCamera();
        List<String> ids = putImageAlertsWithImages("101500", "101505", "101510", "101515");
        ActivityController<AlertsActivity> screen = openAlertsFromCameraBox();
        AlertsActivity a = screen.get();
        settle(() -> items(a, ImageBox.class).size() == 1);
        List<MediaRecord> alerts = items(a, ImageBox.class).get(0).getAlarmsData();
        // Only the first image entry gets a stream registered before the save.
        mediaStoreEntry(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);

        // the user leaves the screen while the images are saved: the result comes as a notification
        screen.pause();
        a.onExportMediaRequest("exportMediaSave", new AlertsActivity.AlarmsEvent(4, 0, alerts), AlertsExportMedia.ImageExportMode.LOW_RES);
        assertEquals(WorkInfo.State.SUCCEEDED, awaitWork(exportWork(), WorkInfo.State.SUCCEEDED).getState());
        android.app.NotificationManager nm = context.getSystemService(android.app.NotificationManager.class);
        // The notification with id 100 is posted once the save succeeds.
        settle(() -> shadowOf(nm).getNotification(100) != null);
        android.app.Notification done = shadowOf(nm).getNotification(100);
        assertNotNull("export notification", done);
        assertEquals("notif_channel_downloading", done.getChannelId());
        assertEquals(a.getString(unnamed.StringResources.notif_alarms_download_completed), done.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals(a.getString(unnamed.StringResources.mon_alarms_saved_toast, android.os.Environment.DIRECTORY_PICTURES),
                done.extras.getString(android.app.Notification.EXTRA_TEXT));
        // The screen is resumed before the second export.
        screen.resume();

        // an export as video is under way; its cancel (broadcast with the worker's id) stops it
        java.util.concurrent.CountDownLatch encoder = new java.util.concurrent.CountDownLatch(1);
        addH264Encoder(encoder);
        a.onExportMediaRequest("exportMediaSave", new AlertsActivity.AlarmsEvent(4, 0, alerts), AlertsExportMedia.ImageExportMode.VIDEO);
        settle(() -> {
            try {
                List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosByTag("exportMedia").get();
                // Two entries are expected: the finished image save and the video export, one of
                // which must be running.
                return infos.size() == 2 && infos.stream().anyMatch(i -> i.getState() == WorkInfo.State.RUNNING);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        java.util.UUID running = WorkManager.getInstance(context).getWorkInfosByTag("exportMedia").get().stream()
                .filter(i -> i.getState() == WorkInfo.State.RUNNING).findFirst().get().getId();
        // The broadcast is sent explicitly to NotificationBroadcastReceiver and carries the
        // running work's UUID.
        context.sendBroadcast(new Intent("cz.renrotix.securitycamera.broadcastNotificationSaveTaskCancel")
                .setClass(context, NotificationBroadcastReceiver.class).putExtra("workerUUID", running));
        assertEquals(WorkInfo.State.CANCELLED, awaitWork(running, WorkInfo.State.CANCELLED).getState());
        // Releases the encoder that is still blocked, so the cancelled worker's thread can get
        // past the frame.
        encoder.countDown();
        java.io.File mp4 = unnamed.CameraUtils.getMonitorTempAlarmFile(context, "alarm_" + ids.get(0) + ".mp4");
        settle(() -> !mp4.exists());
        assertTrue("unfinished mp4 removed", !mp4.exists());
        // Still 4 inserts, all from the image save: the cancelled video export added no MediaStore
        // entry.
        assertEquals("no video saved", 4, shadowOf(context.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void deletedDriveVideoIsDeletedAtDriveByTheMonitorWorker() throws Exception {
        putCamera();
        String ts = today("111000");
        // gDrive true marks the video as also kept at Drive, which makes the delete enqueue
        // deleteAtGDrive.
        putVideoAlert(ts, 4f, true);
        AlertsActivity a = openWithBoxes(1);
        // the deleteAtGDrive job of MonitorWorker, with the video's time, waits for the network
        androidx.work.impl.model.WorkSpec job = deleteOnlyAlert(a);
        assertEquals(CAM, job.input.getString("cz.renrotix.securitycamera.cameraId"));
        assertArrayEquals(new Object[]{unnamed.CameraUtils.timeStampToDate(ts).getTime()},
                (Object[]) job.input.getKeyValueMap().get("cz.renrotix.securitycamera.timeStamps"));
        // With a CONNECTED constraint the job stays ENQUEUED until the network condition holds, as
        // the next check shows.
        assertEquals(androidx.work.NetworkType.CONNECTED, job.constraints.getRequiredNetworkType());
        java.util.UUID id = java.util.UUID.fromString(job.id);
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(context).getWorkInfoById(id).get().getState());
        // The test driver marks every constraint of the job as met, so it can run.
        androidx.work.testing.WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(id);
        // no Google account on this monitor: the worker finds no Drive to delete at and ends
        assertEquals(WorkInfo.State.SUCCEEDED, awaitWork(id, WorkInfo.State.SUCCEEDED).getState());
    }


    @Test
    public void exportBatchesByTypeAndDayAreNamedAfterTheirFirstAlert() throws Exception {
        putCamera();
        List<String> images = putImageAlertsWithImages("101500", "101505", "101510");
        // The older day has no alert record, only its Storage file; its record is built with
        // video() further down.
        String today = today("111000"), older = "20240105_080000";
        putVideoAlert(today, 4f);
        putStorageFile("vid_" + today + ".ts", cameraVideo());
        putStorageFile("vid_" + older + ".ts", cameraVideo());
        // There are two groups: the box of three images and today's video timeline.
        AlertsActivity a = openWithBoxes(2);
        // A copy, so adding the videos leaves the box's own list unchanged.
        List<MediaRecord> media = new ArrayList<>(items(a, ImageBox.class).get(0).getAlarmsData());
        media.add(items(a, AlarmTimeline.class).get(0).getAlarmsData().get(0));
        media.add(video(older, "640x480", 4f, false, false));

        // fewer than 4 images stay images though a video was asked for; the videos of two days make two files
        a.onExportMediaRequest("exportMediaShare", new AlertsActivity.AlarmsEvent(3, 2, media), AlertsExportMedia.ImageExportMode.VIDEO);
        WorkInfo done = awaitWork(exportWork(), WorkInfo.State.SUCCEEDED);
        assertEquals(WorkInfo.State.SUCCEEDED, done.getState());
        List<String> imageNames = new ArrayList<>();
        // The expected names are the cache file names of the small images, in the order of the
        // alerts.
        for (String id : images) imageNames.add(unnamed.CameraUtils.getMonAlarmImageSCacheFile(context, CAM, id).getName());
        assertEquals(imageNames, java.util.Arrays.asList(done.getOutputData().getStringArray(AlertsExportMedia.EXTRA_SHARE_IMAGE_NAMES)));
        // Each day's videos make one file named after that day's first alert, today's first.
        assertEquals(java.util.Arrays.asList("alarm_" + today + ".mp4", "alarm_" + older + ".mp4"),
                java.util.Arrays.asList(done.getOutputData().getStringArray(AlertsExportMedia.EXTRA_SHARE_VIDEO_NAMES)));

        // all five go to the share chooser
        Intent[] chooser = new Intent[1];
        settle(() -> (chooser[0] = shadowOf(a).getNextStartedActivity()) != null);
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The type lists both MIME types, separated by a space.
        assertEquals("image/jpeg video/mp4", send.getType());
        // Three images and two videos make five streams.
        assertEquals(5, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    // --- the camera as the media source, over the monitor's data session --------------------

    @Test
    @org.robolectric.annotation.Config(shadows = AppTestBase.CameraLens.class)
    public void savedVideoKeptOnlyOnTheCameraIsFetchedFromItOverTheDataSession() throws Exception {
        // online true lets the monitor fetch media from the camera.
        putCamera(true);
        String ts = today("111000");
        // notFb keeps the video off the Firebase backend, so only the camera holds it.
        putVideoAlert(ts, 4f, false, true);
        // the camera (same user, this process) keeps the recording in its storage
        AppSettings.getInstance(context).setCameraId(CAM);
        byte[] recording = cameraVideo();
        // saveAlarmVideo must give a non-null result, so the recording is stored before the screen
        // opens.
        assertNotNull(unnamed.FileStorage.getInstance(context).saveAlarmVideo(new byte[][]{recording}, ts, null, false));
        android.hardware.Camera.CameraInfo lens = new android.hardware.Camera.CameraInfo();
        lens.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back-facing lens at index 0 for the camera side of the session.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, lens);
        // The video entry with id 1 collects the muxer output of the fetched video.
        java.io.ByteArrayOutputStream movie = mediaStoreEntry(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
        AlertsActivity a = openWithBoxes(1);

        // saving needs the video: the monitor asks the camera for a data session (startRtcDataCall)
        markDayAndSave(a);
        CameraRelay camera = new CameraRelay();
        // Answers the monitor's data session order before any messages are relayed.
        camera.answerDataCall();
        java.util.UUID[] export = new java.util.UUID[1];
        // Relays messages until the first export work is finished. The assignment inside the
        // condition is never null, so it only stores the id.
        camera.relayUntil(() -> {
            try {
                List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosByTag("exportMedia").get();
                return !infos.isEmpty() && infos.get(0).getState().isFinished() && (export[0] = infos.get(0).getId()) != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertNotNull("export ran", export[0]);
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context).getWorkInfoById(export[0]).get().getState());
        // The video fetched from the camera is cached byte for byte as recorded.
        assertArrayEquals(recording, java.nio.file.Files.readAllBytes(unnamed.CameraUtils.getMonAlarmVideoCacheFile(context, CAM, ts).toPath()));
        // Same 856 bytes as the save from Storage: the same recording gives the same samples.
        assertEquals(40 * 10 + 38 * 12, movie.size());
    }

    /**
     * The camera's side of the monitor's data session, as LiveViewTest runs it: the test is the FCM
     * relay between the two devices (one process here; the camera joins under its own room key).
     */
    class CameraRelay extends cz.renrotix.securitycamera.SignalingRelay {
        /** Waits for the startRtcDataCall order and answers it with the camera's data call (CamRtcCall). */
        void answerDataCall() throws Exception {
            // Waits until the monitor has sent the order and received a reply.
            waitFor(() -> order() != null);
            FunctionsServer.Call start = order();
            assertNotNull("startRtcDataCall sent to the camera", start);
            org.json.JSONObject o = start.data;
            // The session number names the monitor's room; the camera joins it with the suffix
            // appended.
            monitorRoom = o.getString("sessionNo");
            unnamed.RoomSessionInfo session = new unnamed.RoomSessionInfo(o.getString("monitorId"), monitorRoom + CAMERA_ROOM_SUFFIX,
                    o.optString("userId"), o.optString("userName"), "D", o.optInt("monitorAppCode"), o.optBoolean("stillIces"));
            // (the monitor of app code 217 sends its offer with the order, as MessageHandler reads it)
            unnamed.RtcOffer offer = new unnamed.RtcOffer(unnamed.IceServerDecoder.getDecodedIces(start.reply.getJSONArray("iceServers")),
                    o.has("offerSdp") ? new org.webrtc.SessionDescription(org.webrtc.SessionDescription.Type.OFFER, o.getString("offerSdp")) : null);
            unnamed.CameraSettingsManager config = new unnamed.CameraSettingsManager(context, true);
            AppSettings.getInstance(context).setIAm(1); // the camera device answers
            // The call is built with the camera's settings and storage; no reference to it is kept
            // here.
            new unnamed.CamRtcCall(context, session, offer, config,
                    new unnamed.CameraStorage(context, unnamed.CameraStates.getInstance(context), null, "Garden"), false, reason -> { });
            // The value is the number of jsonForCameraC calls up to and including the order.
            relayedToCamera = FunctionsServer.calls("jsonForCameraC").indexOf(start) + 1;
        }

        FunctionsServer.Call order() {
            for (FunctionsServer.Call c : FunctionsServer.calls("jsonForCameraC"))
                if ("startRtcDataCall".equals(c.data.optString("objType")) && c.reply != null) return c;
            return null;
        }
    }

    /** Taps a day header in the list (expands or collapses the day). */
    static void clickHeader(AlertsActivity a, DayHeader day) throws InterruptedException {
        RecyclerView list = a.findViewById(ViewIds.alerts_recycler2);
        // The position is the day's index in the screen's data list, which the adapter mirrors.
        int position = a.normalFragmentRequestData().indexOf(day);
        // Scrolling first makes the list bind a view holder at that position, which the next line
        // waits for.
        list.scrollToPosition(position);
        settle(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Waits until the day has finished loading after the click.
        settle(() -> !day.isLoading());
    }

    /** A recorded video as the monitor reads it from the camera's "v" string. */
    static VideoMedia video(String ts, String resolution, float seconds, boolean encrypted, boolean gDrive) {
        // The encrypted and gDrive flags go into the record, which is then read back from its
        // compact string form.
        AlarmDataCodec.VideoAlarmData data = new AlarmDataCodec.VideoAlarmData(resolution, seconds, 0, encrypted, gDrive,
                Collections.singletonList(new AlarmDataCodec.VideoBlockData(new Point(2, 2), 10, 500, 0, new int[]{1, 20, 3, 4})), false);
        return new VideoMedia(ts, new unnamed.StringHolder(data.getRtdbString()));
    }

    @Test
    public void playlistPlaysTheVideosOfABoxBackToBack() {
        AlarmTimeline timeline = new AlarmTimeline(java.util.Arrays.asList(
                video("20240105_100000", "640x480", 2.5f, false, false),
                video("20240105_100200", "1280x720", 4.2f, true, true)), 1f);
        // TARGETDURATION 5 is the longest entry, 4.2, rounded up. Each video starts after a
        // DISCONTINUITY tag, and the encrypted one is named with ".tse".
        assertEquals("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:5\n#EXT-X-INDEPENDENT-SEGMENTS"
                + "\n#EXT-X-DISCONTINUITY\n#EXTINF:2.5,\nfile:///vid_20240105_100000.ts"
                + "\n#EXT-X-DISCONTINUITY\n#EXTINF:4.2,\nfile:///vid_20240105_100200.tse"
                + "\n#EXT-X-ENDLIST", timeline.getM3u8());
        // The clip lasts 2500 + 4200 = 6700 ms.
        assertEquals(6700, timeline.getClipDuration());
        // Only the second video has gDrive set, so only its time stamp is listed.
        assertEquals(Collections.singletonList("20240105_100200"), timeline.getGDriveTimestamps());
    }
}
