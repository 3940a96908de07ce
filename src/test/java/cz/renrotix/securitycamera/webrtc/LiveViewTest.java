package cz.renrotix.securitycamera.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.fakes.RoboMenuItem;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.SurfaceViewRenderer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import cz.renrotix.securitycamera.AppTestBase;
import cz.renrotix.securitycamera.SignalingRelay;
import cz.renrotix.securitycamera.MainActivity;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.monitor.AlertsActivity;
import cz.renrotix.securitycamera.monitor.MonitorActivity;
import cz.renrotix.securitycamera.monitor.VideoMedia;
import cz.renrotix.securitycamera.stub.FunctionsServer;
import unnamed.CallListener;
import unnamed.CamRtcCall;
import unnamed.CameraStates;
import unnamed.CameraStorage;
import unnamed.CameraUtils;
import unnamed.FileStorage;
import unnamed.StringHolder;
import unnamed.CameraSettingsManager;
import unnamed.IceServerDecoder;
import unnamed.RoomSessionInfo;
import unnamed.RtcOffer;
import unnamed.ViewIds;

/**
 * Live view and the camera's side of it. Camera and monitor run in one
 * process here and share the app's incoming RTC queue, which is keyed by room: the camera joins
 * the monitor's session under its own room key, and the test, as the FCM relay between two
 * devices, hands each relayed message to the other side's FcmDataService under that side's key
 * and role. The job tests run the camera device itself (CameraService, whose thread takes the
 * relayed order); the rule tests answer the order with a CamRtcCall built as the camera's
 * MessageHandler builds it.
 */
@org.robolectric.annotation.Config(shadows = AppTestBase.CameraLens.class)
public class LiveViewTest extends AppTestBase {
    private static final String CAMERA_ID = "cam-1";
    private static final String MONITOR_ID = "mon-1";

    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final List<CamRtcCall> cameraCalls = new ArrayList<>();
    private final SignalingRelay signaling = new SignalingRelay();
    private CameraSettingsManager cameraConfig;
    private String cameraId = CAMERA_ID;
    private org.robolectric.android.controller.ServiceController<cz.renrotix.securitycamera.camera.CameraService> cameraService;

    /** The camera device's lens: every picture it takes is the same still scene. */
    @org.robolectric.annotation.Implements(Camera.class)
    public static class StillCamera extends ShadowCamera {
        @org.robolectric.annotation.RealObject private Camera camera;

        @org.robolectric.annotation.Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            java.io.ByteArrayOutputStream scene = new java.io.ByteArrayOutputStream();
            try {
                javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(640, 480,
                        java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", scene);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            if (jpeg != null) jpeg.onPictureTaken(scene.toByteArray(), camera);
        }
    }


    /** The camera device's microphone hears silence, at the pace of real recording. */
    @Before
    public void quietMicrophone() {
        microphone((short) 0);
    }

    @After
    public void hangUp() throws InterruptedException {
        for (CamRtcCall call : cameraCalls) call.disconnect(0);
        for (ActivityController<?> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        if (cameraService != null) {
            try {
                cameraService.destroy();
            } catch (RuntimeException ignored) {
            }
            runFramesUntil(() -> CameraStates.getCameraThreadState() == 0);
        }
    }


    /**
     * The whole path of a live view: the camera device runs (CameraService and its thread), the
     * monitor opens the camera box's live view, and its startRtcCall order reaches the camera
     * through its messaging service; the camera's thread answers with its call.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = {StillCamera.class, AppTestBase.CameraLens.class})
    public void liveViewFromCameraBoxConnectsAndCameraFramesReachTheMonitorRenderer() throws Exception {
        startCameraDevice();
        Intent toCall = videoActionOfCameraBox();
        assertEquals(MonRtcCallActivity.class.getName(), toCall.getComponent().getClassName());
        ActivityController<MonRtcCallActivity> call = Robolectric.buildActivity(MonRtcCallActivity.class, toCall).setup();
        controllers.add(call);
        relayOrderToCamera("startRtcCall");

        SurfaceViewRenderer renderer = call.get().findViewById(ViewIds.fullscreen_video_view);
        signaling.relayUntil(() -> renderer.getFramesReceived() > 0);

        assertTrue("frames reached the monitor's renderer", renderer.getFramesReceived() > 0);
        assertEquals(View.GONE, call.get().findViewById(ViewIds.rtccall_start_box).getVisibility());
        assertEquals(unnamed.CameraSessionController.CameraSessionType.WEBRTC,
                CameraStates.getInstance(context).getCurrentCameraSession());
    }


    @Test
    public void torchNightVisionZoomAndIntercomGoToTheCameraOverTheDataChannel() throws Exception {
        MonRtcCallActivity monitor = startLiveViewFromCameraBox(cameraDoc(200, "AHD"));
        answerStartRtcCall();
        signaling.relayUntil(() -> cameraState(monitor) != null);

        monitor.onOptionsItemSelected(new RoboMenuItem(ViewIds.rtccall_torch));
        monitor.onOptionsItemSelected(new RoboMenuItem(ViewIds.rtccall_night_vision));
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0);
        monitor.new TapListener().onDoubleTap(tap);
        int zoomMax = cameraState(monitor).zoomMax;
        waitFor(() -> cameraConfig.isTorchCurrentlyOn() && cameraState(monitor).zoomValue == Math.min(zoomMax, 400)
                && monitor.nightVisionMenu.isEnabled());

        assertTrue("camera torch on", cameraConfig.isTorchCurrentlyOn());
        assertTrue("monitor sees torch on", cameraState(monitor).torchOn);
        assertTrue("camera night vision on", org.webrtc.VideoCapturer.nightVisionValues.nvOn);
        assertEquals(Math.min(zoomMax, 400), cameraState(monitor).zoomValue);

        // intercom (the user chose earlier not to be warned again): the camera's speaker goes to
        // full volume while the monitor talks, and back after
        android.media.AudioManager audio = context.getSystemService(android.media.AudioManager.class);
        int max = audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 3, 0);
        context.getSharedPreferences("uid-1", android.content.Context.MODE_PRIVATE).edit()
                .putBoolean("intercomNoWarnAgain", true).commit();
        monitor.onIntercomStart();
        waitFor(() -> audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) == max);
        assertEquals(max, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        monitor.onIntercomStop();
        waitFor(() -> audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) == 3);
        assertEquals(3, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
    }

    /** With the timestamp on, a black NV21 frame from the camera reaches the sender with the date drawn in. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void timestampIsDrawnIntoNv21FramesTheCameraSends() {
        unnamed.NightVisionVideoProcessor processor = new unnamed.NightVisionVideoProcessor(320, 240, false);
        int[] lit = new int[1];
        processor.setSink(frame -> {
            ByteBuffer y = frame.getBuffer().toI420().getDataY();
            while (y.hasRemaining()) if (y.get() != 0) lit[0]++;
        });
        processor.setTimestampColor(0xffffff);
        processor.setDrawTimestamp(true);
        processor.onCapturerStarted(true);

        processor.onFrameCaptured(new org.webrtc.VideoFrame(new org.webrtc.NV21Buffer(new byte[320 * 240 * 3 / 2], 320, 240, null), 0, 0));

        assertTrue("timestamp pixels in the sent frame", lit[0] > 0);
    }

    /** Switch camera with two cameras: the camera goes straight to its other camera and reports it. */
    @Test
    public void switchCameraMovesTheCameraToItsOtherCamera() throws Exception {
        MonRtcCallActivity monitor = startLiveViewFromCameraBox(cameraDoc(200, "AHD", "0|1"));
        answerStartRtcCall();
        signaling.relayUntil(() -> cameraState(monitor) != null);
        String firstCamera = cameraState(monitor).cameraName;

        monitor.onOptionsItemSelected(new RoboMenuItem(ViewIds.rtccall_switch_cam));
        waitFor(() -> cameraState(monitor) != null && !firstCamera.equals(cameraState(monitor).cameraName));

        assertEquals(1, (int) (Integer) field(monitor, "cameraNo"));
        assertNotNull("camera state reported again", cameraState(monitor));
    }

    /** With more than two cameras the monitor offers a list (dialog 69) and the camera takes the picked one. */
    @Test
    public void switchCameraWithMoreThanTwoCamerasOffersTheList() throws Exception {
        MonRtcCallActivity monitor = startLiveViewFromCameraBox(cameraDoc(200, "AHD", "0|1|0"));
        answerStartRtcCall();
        signaling.relayUntil(() -> cameraState(monitor) != null);

        monitor.onOptionsItemSelected(new RoboMenuItem(ViewIds.rtccall_switch_cam));
        ShadowLooper.idleMainLooper();
        androidx.fragment.app.DialogFragment list = (androidx.fragment.app.DialogFragment)
                monitor.getSupportFragmentManager().findFragmentByTag("MON_DIALOG_CHANGE_CAMERA");
        assertNotNull("camera list shown", list);
        int third = java.util.Arrays.asList(new CameraUtils.CameraSwitchOptions(monitor, new int[]{0, 1, 0}).sortedValues).indexOf("2");
        ((androidx.appcompat.app.AlertDialog) list.getDialog()).getListView().performItemClick(null, third, third);
        waitFor(() -> cameraState(monitor) != null && (Integer) field(monitor, "cameraNo") == 2);

        assertEquals(2, (int) (Integer) field(monitor, "cameraNo"));
    }

    /**
     * Drag on a zoomed picture: the monitor asks the camera (free zoom, Camera2) to move the zoomed
     * window, and the camera moves it and reports where it is.
     */
    @Test
    public void dragMovesTheZoomedPictureOnTheCamera() throws Exception {
        MonRtcCallActivity monitor = startLiveViewFromCameraBox(cameraDoc(200, "AHD"));
        addCamera2Hardware();
        answerStartRtcCall();
        signaling.relayUntil(() -> cameraState(monitor) != null);
        assertTrue("camera offers free zoom", cameraState(monitor).freeZoom);
        // a double tap in the middle zooms in there
        View screen = monitor.findViewById(ViewIds.activity_mon_rtc_call);
        float width = monitor.findViewById(ViewIds.fullscreen_video_view).getWidth();
        monitor.new TapListener().onDoubleTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
        waitFor(() -> cameraState(monitor).zoomValue == 400);
        assertEquals(50f, cameraState(monitor).zoomX, 0.01f);

        // a finger on the picture moves left by a quarter of its width
        View.OnTouchListener drag = shadowOf(screen).getOnTouchListener();
        long down = android.os.SystemClock.uptimeMillis();
        drag.onTouch(screen, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width / 2, 100f, 0));
        long pressed = System.currentTimeMillis(); // the app times the press by the wall clock
        waitFor(() -> System.currentTimeMillis() - pressed >= 300);
        long now = android.os.SystemClock.uptimeMillis();
        drag.onTouch(screen, MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, width / 4, 100f, 0));
        drag.onTouch(screen, MotionEvent.obtain(down, now, MotionEvent.ACTION_UP, width / 4, 100f, 0));
        waitFor(() -> cameraState(monitor).zoomX > 50f);

        // a quarter of the width at zoom 400 moves the window centre by 6.25 % of the full picture
        assertEquals(56.25f, cameraState(monitor).zoomX, 0.01f);
        assertEquals(50f, cameraState(monitor).zoomY, 0.01f);
        assertEquals(400, cameraState(monitor).zoomValue);
    }

    /** The device's back camera as Camera2 reports it: 4x digital zoom with free-form cropping. */
    private static void addCamera2Hardware() {
        android.hardware.camera2.CameraCharacteristics c =
                org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics();
        org.robolectric.shadows.ShadowCameraCharacteristics lens = shadowOf(c);
        lens.set(android.hardware.camera2.CameraCharacteristics.LENS_FACING, android.hardware.camera2.CameraMetadata.LENS_FACING_BACK);
        lens.set(android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION, 90);
        lens.set(android.hardware.camera2.CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.0f});
        lens.set(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new android.util.SizeF(5.6f, 4.2f));
        lens.set(android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        lens.set(android.hardware.camera2.CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4.0f);
        lens.set(android.hardware.camera2.CameraCharacteristics.SCALER_CROPPING_TYPE,
                android.hardware.camera2.CameraMetadata.SCALER_CROPPING_TYPE_FREEFORM);
        lens.set(android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                org.robolectric.shadows.StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(0x21 /* BLOB: JPEG */, new android.util.Size(1920, 1080))
                        .addOutputSize(0x21 /* BLOB: JPEG */, new android.util.Size(1280, 720))
                        .addOutputSize(new android.util.Size(1280, 720))
                        .addOutputSize(new android.util.Size(640, 480)).build());
        android.hardware.camera2.CameraManager manager = org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.hardware.camera2.CameraManager.class);
        shadowOf(manager).addCamera("0", c);
    }

    /** A tap on the live picture hides the call controls with the stats box; another brings both back. */
    @Test
    public void tapOnTheLivePictureHidesAndShowsTheStatsWithTheControls() throws Exception {
        MonRtcCallActivity monitor = startLiveViewFromCameraBox(cameraDoc(200, "AHD"));
        answerStartRtcCall();
        signaling.relayUntil(() -> (boolean) field(monitor, "iceConnected"));
        androidx.fragment.app.Fragment stats = monitor.getSupportFragmentManager().findFragmentById(ViewIds.rtccall_hud_container);
        MonRtcCallActivity.TapListener taps = monitor.new TapListener();
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100f, 100f, 0);

        taps.onSingleTapConfirmed(tap);
        ShadowLooper.idleMainLooper();
        assertTrue("stats hidden with the controls", stats.isHidden());
        taps.onSingleTapConfirmed(tap);
        ShadowLooper.idleMainLooper();
        assertFalse("stats shown again", stats.isHidden());
    }

    /** Mute silences the camera's sound on the monitor; the choice is kept for the next call of this camera. */
    @Test
    public void muteSilencesTheCameraAndIsKeptForTheNextCall() throws Exception {
        MonRtcCallActivity monitor = startLiveViewFromCameraBox(cameraDoc(200, "AHD"));
        answerStartRtcCall();
        signaling.relayUntil(() -> cameraState(monitor) != null);
        org.webrtc.AudioTrack cameraSound = (org.webrtc.AudioTrack) field(field(monitor, "peerConnectionClient"), "remoteAudioTrack");
        assertTrue(cameraSound.enabled());

        monitor.findViewById(ViewIds.button_rtccall_mute).performClick();
        waitFor(() -> !cameraSound.enabled());
        assertFalse("camera sound off", cameraSound.enabled());
        assertEquals(unnamed.DrawableIds.ic_speaker_off_svg, shadowOf(((ImageView) monitor.findViewById(
                ViewIds.button_rtccall_mute)).getDrawable()).getCreatedFromResId());

        monitor.findViewById(ViewIds.button_rtccall_disconnect).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse("next call of this camera starts muted", context.getSharedPreferences(
                CameraUtils.getCamStatePrefsName(CAMERA_ID), android.content.Context.MODE_PRIVATE).getBoolean("rtcMicEnabled", true));
    }

    /**
     * Recording the live video: the encoder gets ready with the first frames, the record button
     * starts it and stops it, and the video goes to the gallery (Movies/SecurityCamera).
     */
    @Test
    public void recordButtonRecordsTheLiveVideoToTheGallery() throws Exception {
        addVideoEncoder();
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        MonRtcCallActivity monitor = startLiveViewFromCameraBox(cameraDoc(200, "HD"));
        answerStartRtcCall();
        View record = monitor.findViewById(ViewIds.button_rtccall_record);
        signaling.relayUntil(record::isEnabled);
        Object idleArt = ((ImageView) record).getDrawable().getCurrent().getConstantState();

        record.performClick();
        waitFor(() -> record.isActivated() && record.isEnabled());
        assertTrue("recording shown on the button", record.isActivated());
        assertNotSame("the button's art tells recording apart", idleArt,
                ((ImageView) record).getDrawable().getCurrent().getConstantState());
        runFramesUntil(() -> gallery.file.length() > 4000); // a few frames of the camera
        record.performClick();
        waitFor(() -> !record.isActivated() && record.isEnabled());

        assertFalse("recording stopped", record.isActivated());
        assertEquals(context.getString(unnamed.StringResources.mon_rtc_video_recorded, "Movies/SecurityCamera"),
                ShadowToast.getTextOfLatestToast());
        assertTrue(gallery.values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("video_.*\\.mp4"));
        assertEquals("video/mp4", gallery.values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue("encoded video written", gallery.file.length() > 1000);
    }

    /**
     * Recording a live view with sound: the camera's microphone reaches the monitor as played-out
     * samples, which set up the recorder with the video size, and the MP4 gets both tracks (the
     * muxer starts only once both are added): the video frames and the camera's sound.
     */
    @Test
    public void recordingALiveViewWithSoundPutsTheCameraMicrophoneIntoTheVideo() throws Exception {
        addVideoEncoder();
        addAudioEncoder();
        microphone(TONE);
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        MonRtcCallActivity monitor = startLiveViewFromCameraBox(cameraDoc(200, "AHD"));
        answerStartRtcCall();
        View record = monitor.findViewById(ViewIds.button_rtccall_record);
        signaling.relayUntil(record::isEnabled);

        record.performClick();
        waitFor(() -> record.isActivated() && record.isEnabled());
        runFramesUntil(() -> gallery.file.length() > 8000);
        record.performClick();
        waitFor(() -> !record.isActivated() && record.isEnabled());

        assertEquals("video/mp4", gallery.values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        byte[] written = Files.readAllBytes(gallery.file.toPath());
        assertTrue("video track written", indexOf(written, new byte[]{0, 0, 0, 1, 0x65}) >= 0);
        assertTrue("the camera's sound written", indexOf(written, toneBytes(8)) >= 0);
    }

    /** An audio-only live view: the waveform follows the camera's sound (silence keeps it idle). */
    @Test
    public void audioOnlyLiveViewShowsTheCameraSoundAsAWaveform() throws Exception {
        MonRtcCallActivity monitor = startLiveViewFromCameraBox(cameraDoc(200, "A"));
        answerStartRtcCall();
        View waveForm = monitor.findViewById(ViewIds.rtccall_waveform);
        signaling.relayUntil(() -> waveForm.getVisibility() == View.VISIBLE);
        float idle = (float) field(waveForm, "idleAmplitude");
        assertEquals("silence", idle, (float) field(waveForm, "amplitude"), 0.001f);

        microphone(TONE);
        runFramesUntil(() -> (float) field(waveForm, "amplitude") > 2 * idle);
        assertTrue("the waveform rises with the camera's sound", (float) field(waveForm, "amplitude") > 2 * idle);
        assertEquals("no video shown", View.GONE, monitor.findViewById(ViewIds.fullscreen_video_view).getVisibility());
    }

    /** The camera's microphone: 16-bit samples of one level, read at the pace of real recording. */
    private static void microphone(short level) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(Math.max(1, sizeInBytes * 500L / record.getSampleRate()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
                int samples = Math.min(sizeInBytes, buffer.remaining()) / 2;
                for (int i = 0; i < samples; i++) buffer.put((byte) level).put((byte) (level >> 8));
                return samples * 2;
            }
        });
    }

    private static final short TONE = 12345;

    /** The tone as little-endian 16-bit PCM, n samples. */
    private static byte[] toneBytes(int n) {
        byte[] b = new byte[2 * n];
        for (int i = 0; i < n; i++) {
            b[2 * i] = (byte) TONE;
            b[2 * i + 1] = (byte) (TONE >> 8);
        }
        return b;
    }

    private static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The device's AAC encoder, as a stand-in passing the PCM it gets through as its output. */
    private static void addAudioEncoder() {
        ShadowMediaCodec.addEncoder("c2.android.aac.encoder", new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> out.put(in)));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1)).build()).build());
    }

    /** The device's H.264 encoder, as a stand-in turning each frame into one short key frame. */
    private static void addVideoEncoder() {
        ShadowMediaCodec.addEncoder("c2.android.avc.encoder", new ShadowMediaCodec.CodecConfig(1 << 21, 4096,
                (in, out) -> out.put(new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84}).put(new byte[400])));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
    }

    /** The device's media store (no provider runs here): its new entry and the entry's file. */
    public static class Gallery extends ContentProvider {
        volatile ContentValues values;
        volatile File file;

        @Override
        public boolean onCreate() { return true; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            this.values = values;
            file = new File(getContext().getCacheDir(), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public int delete(Uri uri, String s, String[] a) { return 0; }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }


    @Test
    public void demoCameraLiveViewShowsSimulatedFrames() throws Exception {
        MonRtcDemoActivity demo = startDemoLiveView();

        assertEquals(View.GONE, demo.findViewById(ViewIds.rtccall_start_box).getVisibility());
        ViewGroup screen = demo.findViewById(ViewIds.activity_mon_rtc_call);
        assertNotNull("a simulated camera frame is shown", ((ImageView) screen.getChildAt(0)).getDrawable());
    }

    /** A tap on the demo's picture hides the call controls with the stats box; another brings both back. */
    @Test
    public void tapOnTheDemoPictureHidesAndShowsTheStatsWithTheControls() throws Exception {
        MonRtcDemoActivity demo = startDemoLiveView();
        View picture = ((ViewGroup) demo.findViewById(ViewIds.activity_mon_rtc_call)).getChildAt(0);
        androidx.fragment.app.Fragment stats = demo.getSupportFragmentManager().findFragmentById(ViewIds.rtccall_hud_container);
        assertFalse(stats.isHidden());

        tap(picture);
        assertTrue("stats hidden with the controls", stats.isHidden());
        tap(picture);
        assertFalse("stats shown again", stats.isHidden());
    }

    /** One finger down and up, then the wait that tells a single tap from a double tap. */
    private static void tap(View view) {
        long down = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100f, 100f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100f, 100f, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** The session time limit (5 min unpaid): a warning 30 s before, prolonging, then the end. */
    @Test
    public void sessionTimeoutWarnsCanBeProlongedAndThenEndsTheCall() throws Exception {
        MonRtcDemoActivity demo = startDemoLiveView();

        ShadowLooper.idleMainLooper(4 * 60 + 30, TimeUnit.SECONDS);
        Snackbar warning = MonRtcDemoActivity.getTimeoutSnackbar(demo);
        assertNotNull("timeout warning shown 30 s before the limit", warning);
        warning.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertFalse("prolonged call goes on", demo.isFinishing());

        ShadowLooper.idleMainLooper(4 * 60, TimeUnit.SECONDS);
        assertTrue("call ends when the countdown runs out", demo.isFinishing());
    }

    private MonRtcDemoActivity startDemoLiveView() throws Exception {
        setUpBackend(null);
        // the demo camera's pictures on the backend's storage
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        for (String code : new String[]{"a0--", "a0-t", "a0n-", "a0nt", "a1--", "a1-t", "a1n-", "a1nt"}) {
            String name = "img_base_" + code + "_1280x960.jpg";
            com.google.android.gms.tasks.Task<?> upload = FirebaseStorage.getInstance().getReference()
                    .child("000000demo").child(name).putBytes(jpeg.toByteArray());
            waitFor(upload::isComplete);
        }

        Intent toDemo = videoActionOfCameraBox(monitorScreen -> {
            waitFor(() -> monitorScreen.findViewById(ViewIds.mon_instructions_frame).getVisibility() == View.VISIBLE);
            monitorScreen.findViewById(ViewIds.mon_instructions_demo_btn).performClick();
        });
        assertEquals(MonRtcDemoActivity.class.getName(), toDemo.getComponent().getClassName());
        ActivityController<MonRtcDemoActivity> demo = Robolectric.buildActivity(MonRtcDemoActivity.class, toDemo).setup();
        controllers.add(demo);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // offer, answer and connection steps of the demo
        return demo.get();
    }

    // --- rules of the monitor's call screen ---------------------------------------------------

    /** Past the HD time limit the monitor asks the camera for SD, whatever the camera offers. */
    @Test
    public void hdTimeLimitMakesTheCallAskForSdVideo() throws Exception {
        setUpBackend(cameraDoc(200, "AHD"));
        Intent toCall = videoActionOfCameraBox().putExtra(MonRtcCallActivity.EXTRA_HD_TIME_LIMIT, true);
        controllers.add(Robolectric.buildActivity(MonRtcCallActivity.class, toCall).setup());
        waitFor(() -> !FunctionsServer.calls("jsonForCameraC").isEmpty());

        JSONObject order = FunctionsServer.calls("jsonForCameraC").get(0).data;
        assertEquals("startRtcCall", order.getString("objType"));
        assertEquals("SD", order.getString("hdVideoLevel"));
    }

    /**
     * The camera's state messages: nothing counts before "cameraStarted"; without a zoom list the
     * steps run from 100 to zoomMax by 5; a missing night-vision flag means supported.
     */
    @Test
    public void cameraStateMessagesOnTheDataChannelAreParsed() throws Exception {
        MonRtcCallActivity monitor = startLiveViewFromCameraBox(cameraDoc(200, "AHD"));

        monitor.onDataChannelString("{\"torchOn\":true}");
        assertNull("torch state before cameraStarted is ignored", cameraState(monitor));
        monitor.onDataChannelString("{\"cameraStarted\":{\"torchSupported\":true,\"zoomMax\":120,\"cameraNo\":0}}");
        monitor.onDataChannelString("{\"torchOn\":true}");
        monitor.onDataChannelString("not json");

        CameraVideoCapturer.StartupValues state = cameraState(monitor);
        assertEquals(java.util.Arrays.asList(100, 105, 110, 115, 120), state.zoomValues);
        assertTrue(state.nightVisionSupported);
        assertFalse(state.freeZoom);
        assertTrue(state.torchOn);
    }

    /**
     * An error no code catches during the call still reaches the handler the process had (the
     * platform's, which ends the app), and that handler is back once the call screen is gone.
     */
    @Test
    public void uncaughtErrorDuringTheCallReachesTheProcessCrashHandler() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler platform = (t, e) -> crashes.add(e);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(platform);
        try {
            startLiveViewFromCameraBox(cameraDoc(200, "AHD"));
            RuntimeException error = new IllegalStateException("not caught");
            Thread failing = new Thread(() -> { throw error; });
            failing.start();
            failing.join();
            assertEquals(java.util.Collections.singletonList(error), crashes);

            controllers.remove(controllers.size() - 1).pause().stop().destroy();
            assertTrue("the process handler is back", Thread.getDefaultUncaughtExceptionHandler() == platform);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }


    /** The monitor's data session fetches an alert video that the running camera device serves. */
    @Test
    @org.robolectric.annotation.Config(shadows = {StillCamera.class, AppTestBase.CameraLens.class})
    public void cameraServesStoredAlertVideoToMonitorsDataSession() throws Exception {
        startCameraDevice();
        String alarmId = "20261214_101500";
        byte[] clip = storeAlertVideo(alarmId);

        List<AlertsActivity.MediaFileResult> results = new ArrayList<>();
        CameraCallSession session = new CameraCallSession(context, cameraId, 200, null, new int[]{0, 20000, 30000},
                collectInto(results));
        try {
            assertEquals(MONITOR_ID, relayOrderToCamera("startRtcDataCall").getString("monitorId"));
            session.requestMediaFile(videoJob(alarmId), 1);
            signaling.relayUntil(() -> !results.isEmpty());
        } finally {
            session.finish();
        }

        assertEquals(1, results.size());
        assertTrue("download resolved as success", results.get(0).success());
        File cached = new File(CameraUtils.getMonAlarmVideosCacheDir(context, cameraId, alarmId),
                CameraUtils.getAlarmVideoFileName(alarmId, false));
        assertArrayEquals(clip, java.nio.file.Files.readAllBytes(cached.toPath()));
    }

    /**
     * The request queue: a job that may not wait (timeout index 0) fails at once while the
     * channel is not open; queued jobs go out once it opens; a file the camera lacks fails
     * without holding up the next one.
     */
    @Test
    public void fileRequestQueueFailsWhatCannotBeServedAndGoesOn() throws Exception {
        setUpBackend(cameraDoc(200, "AHD"));
        storeAlertVideo("20261214_101500");

        List<AlertsActivity.MediaFileResult> results = new ArrayList<>();
        CameraCallSession session = openDataSession(results);
        AlertsActivity.MediaFileJob noWait = videoJob("20261214_090000");
        AlertsActivity.MediaFileJob missing = videoJob("20261214_100000");
        AlertsActivity.MediaFileJob stored = videoJob("20261214_101500");
        try {
            session.requestMediaFile(noWait, 0);
            assertEquals(1, results.size());
            session.requestMediaFile(missing, 1);
            session.requestMediaFile(stored, 1);
            signaling.relayUntil(() -> results.size() == 3);
        } finally {
            session.finish();
        }

        Map<AlertsActivity.MediaFileJob, Boolean> outcome = new HashMap<>();
        for (AlertsActivity.MediaFileResult r : results) outcome.put(r.job(), r.success());
        assertEquals(Boolean.FALSE, outcome.get(noWait));
        assertEquals(Boolean.FALSE, outcome.get(missing));
        assertEquals(Boolean.TRUE, outcome.get(stored));
    }

    /** An alert video as the camera stores it after a detection. */
    private byte[] storeAlertVideo(String alarmId) {
        byte[] clip = new byte[70000];
        for (int i = 0; i < clip.length; i++) clip[i] = (byte) (i * 31);
        assertNotNull(FileStorage.getInstance(context).saveAlarmVideo(new byte[][]{clip}, alarmId, null, false));
        return clip;
    }

    private static AlertsActivity.MediaFileJob videoJob(String alarmId) {
        return new AlertsActivity.MediaFileJob(2, new VideoMedia(alarmId, new StringHolder("640x480;10.0;0;00")));
    }

    private static CallListener collectInto(List<AlertsActivity.MediaFileResult> results) {
        return new CallListener() {
            @Override
            public void onMediaDownloadResult(AlertsActivity.MediaFileResult result) { results.add(result); }

            @Override
            public void onRtcConnectionProgress(int percentProgress) { }
        };
    }

    /** The monitor's data session to the camera, answered by the camera's data call. */
    private CameraCallSession openDataSession(List<AlertsActivity.MediaFileResult> results) throws Exception {
        CameraCallSession session = new CameraCallSession(context, CAMERA_ID, 200, null, new int[]{0, 20000, 30000},
                collectInto(results));
        JSONObject order = answerOrder("startRtcDataCall",
                new CameraStorage(context, CameraStates.getInstance(context), null, "Garden"));
        assertEquals(MONITOR_ID, order.getString("monitorId"));
        return session;
    }

    // --- helpers ------------------------------------------------------------------------------

    private static CameraVideoCapturer.StartupValues cameraState(MonRtcCallActivity monitor) {
        try {
            java.lang.reflect.Field f = MonRtcCallActivity.class.getDeclaredField("cameraStateValues");
            f.setAccessible(true);
            return (CameraVideoCapturer.StartupValues) f.get(monitor);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Map<String, Object> cameraDoc(int appCode, String liveFeedOptions) {
        return cameraDoc(appCode, liveFeedOptions, "0");
    }

    /** The camera's document; camerasList gives the facing (0 back, 1 front) of each of its cameras. */
    private Map<String, Object> cameraDoc(int appCode, String liveFeedOptions, String camerasList) {
        Map<String, Object> status = new HashMap<>();
        status.put("appCode", appCode);
        status.put("online", true);
        status.put("on", true);
        Map<String, Object> settings = new HashMap<>();
        settings.put("camerasList", camerasList);
        settings.put("cameraNo", 0);
        settings.put("lf", liveFeedOptions);
        Map<String, Object> cam = new HashMap<>();
        cam.put("userId", "uid-1");
        cam.put("fbToken", "camera-device-token");
        cam.put("name", "Garden");
        cam.put("status", status);
        cam.put("settings", settings);
        return cam;
    }

    /** Program start as a monitor, the camera box's video action, and the call screen it opens. */
    private MonRtcCallActivity startLiveViewFromCameraBox(Map<String, Object> camera) throws Exception {
        setUpBackend(camera);
        Intent toCall = videoActionOfCameraBox();
        assertEquals(MonRtcCallActivity.class.getName(), toCall.getComponent().getClassName());
        ActivityController<MonRtcCallActivity> call = Robolectric.buildActivity(MonRtcCallActivity.class, toCall).setup();
        controllers.add(call);
        return call.get();
    }

    private interface MonitorStep {
        void run(MonitorActivity monitorScreen) throws Exception;
    }

    private Intent videoActionOfCameraBox() throws Exception {
        return videoActionOfCameraBox(monitorScreen -> { });
    }

    /** Starts the program as the monitor and taps the video button of the first camera box. */
    private Intent videoActionOfCameraBox(MonitorStep before) throws Exception {
        Application app = (Application) context;
        controllers.add(Robolectric.buildActivity(MainActivity.class).setup());
        Intent toMonitor = shadowOf(app).getNextStartedActivity();
        assertEquals(MonitorActivity.class.getName(), toMonitor.getComponent().getClassName());
        ActivityController<MonitorActivity> monitorScreen = Robolectric.buildActivity(MonitorActivity.class, toMonitor).setup();
        controllers.add(monitorScreen);
        before.run(monitorScreen.get());
        RecyclerView list = monitorScreen.get().findViewById(ViewIds.mon_recycler);
        waitFor(() -> list.findViewById(ViewIds.monitor_btn_video) != null);
        list.findViewById(ViewIds.monitor_btn_video).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** One user with this camera and this monitor device, as the sign-in and pairing leave them. */
    private void setUpBackend(Map<String, Object> camera) {
        signIn();
        AppSettings settings = AppSettings.getInstance(context);
        settings.setCameraId(CAMERA_ID);
        settings.setMonitorId(MONITOR_ID);
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        if (camera != null) db.collection("cameras").document(CAMERA_ID).set(camera);
        Map<String, Object> mon = new HashMap<>();
        mon.put("userId", "uid-1");
        mon.put("fbToken", "monitor-device-token");
        db.collection("monitors").document(MONITOR_ID).set(mon);
        String[] facings = camera == null ? new String[]{"0"}
                : ((Map<?, ?>) camera.get("settings")).get("camerasList").toString().split("\\|");
        for (int i = 0; i < facings.length; i++) addCameraHardware(i, Integer.parseInt(facings[i]));
    }

    private static void addCameraHardware(int cameraNo, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(cameraNo, info);
    }

    /**
     * The camera device of this user, started as the program starts it: registered (as the
     * registerCamera work does), MainActivity starting CameraService, and the service's camera
     * thread running motion detection. The same process then serves as the monitor device.
     */
    private void startCameraDevice() throws Exception {
        signIn();
        shadowOf((Application) context).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO);
        addCameraHardware(0, 0);
        androidx.work.OneTimeWorkRequest register = new androidx.work.OneTimeWorkRequest.Builder(
                cz.renrotix.securitycamera.common.UniversalWorker.class).setInputData(new androidx.work.Data.Builder()
                .putString("cz.renrotix.securitycamera.workerManagerTag",
                        cz.renrotix.securitycamera.common.UniversalWorker.TAG_REGISTER_CAMERA).build()).build();
        androidx.work.WorkManager.getInstance(context).enqueue(register);
        AppSettings settings = AppSettings.getInstance(context);
        waitFor(() -> settings.getCameraId() != null);
        cameraId = settings.getCameraId();
        assertNotNull("camera registered", cameraId);
        settings.setIAm(1);
        settings.setCameraOperationMode(0); // service mode: MainActivity starts CameraService
        controllers.add(Robolectric.buildActivity(MainActivity.class).setup());
        cameraService = Robolectric.buildService(cz.renrotix.securitycamera.camera.CameraService.class,
                new Intent(context, cz.renrotix.securitycamera.camera.CameraService.class)).create();
        shadowOf((Application) context).getUnboundServiceConnections().get(0).onServiceConnected(
                new android.content.ComponentName(context, cz.renrotix.securitycamera.camera.CameraService.class),
                cameraService.get().onBind(new Intent(context, cz.renrotix.securitycamera.camera.CameraService.class)));
        runFramesUntil(() -> CameraStates.getCameraThreadState() == 2);
        // the monitor device of the same user
        settings.setIAm(2);
        settings.setMonitorId(MONITOR_ID);
        Map<String, Object> mon = new HashMap<>();
        mon.put("userId", "uid-1");
        mon.put("fbToken", "monitor-device-token");
        FirebaseFirestore.getInstance().collection("monitors").document(MONITOR_ID).set(mon);
    }

    /**
     * The monitor's order as the backend relays it to the camera device (with the ICE servers
     * it gave the monitor), received by the camera's messaging service.
     */
    private JSONObject relayOrderToCamera(String objType) throws Exception {
        waitFor(() -> !FunctionsServer.calls("jsonForCameraC").isEmpty()
                && FunctionsServer.calls("jsonForCameraC").get(0).reply != null);
        FunctionsServer.Call start = FunctionsServer.calls("jsonForCameraC").get(0);
        JSONObject order = start.data;
        assertEquals(objType, order.getString("objType"));
        assertEquals(cameraId, order.getString("cameraId"));
        signaling.monitorRoom = order.getString("sessionNo");
        signaling.deliver(1, new JSONObject(order.toString()).put("sessionNo", signaling.monitorRoom + SignalingRelay.CAMERA_ROOM_SUFFIX)
                .put("iceServers", start.reply.getJSONArray("iceServers")));
        signaling.relayedToCamera = 1;
        return order;
    }

    /**
     * The camera's side of the startRtcCall order that the monitor sent through the backend:
     * the session as MessageHandler builds it, answered by a CamRtcCall.
     */
    private JSONObject answerStartRtcCall() throws Exception {
        return answerOrder("startRtcCall", null);
    }

    /**
     * The camera's answer to the order (startRtcCall or startRtcDataCall, mode "D") that the
     * monitor sent through the backend: the session as MessageHandler builds it, served by a
     * CamRtcCall.
     */
    private JSONObject answerOrder(String objType, CameraStorage storage) throws Exception {
        waitFor(() -> !FunctionsServer.calls("jsonForCameraC").isEmpty()
                && FunctionsServer.calls("jsonForCameraC").get(0).reply != null);
        FunctionsServer.Call start = FunctionsServer.calls("jsonForCameraC").get(0);
        JSONObject order = start.data;
        assertEquals(objType, order.getString("objType"));
        signaling.monitorRoom = order.getString("sessionNo");
        String mode = storage != null ? "D" : order.optString("hdVideoLevel");
        RoomSessionInfo session = new RoomSessionInfo(order.getString("monitorId"), signaling.monitorRoom + SignalingRelay.CAMERA_ROOM_SUFFIX,
                order.optString("userId"), order.optString("userName"), mode, order.optInt("monitorAppCode"), false);
        RtcOffer offer = new RtcOffer(IceServerDecoder.getDecodedIces(start.reply.getJSONArray("iceServers")), null);
        cameraConfig = new CameraSettingsManager(context, true);
        assertTrue("camera list loaded", cameraConfig.isCameraVectorsLoaded());
        cameraCalls.add(new CamRtcCall(context, session, offer, cameraConfig, storage, false, reason -> { }));
        signaling.relayedToCamera = 1;
        return order;
    }

    /** Runs the app until the condition holds, the clock going on by 100 ms a step (camera frames follow it). */
    private static void runFramesUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            if (condition.getAsBoolean()) return true;
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return false;
        });
    }
}
