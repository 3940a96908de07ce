/*
 * Runs the camera side of the app end to end inside Robolectric. A registered camera user's
 * CameraService is created and bound, and its camera thread takes pictures or renders preview
 * frames, while the tests watch what reaches the functions server, Cloud Storage, the Realtime
 * Database and the camera's HTTP and RTSP ports. Shadows replace the hardware: FedCamera returns
 * the JPEGs a test queues, FedCamera and CameraTexture record the preview texture, cameraFrame
 * signals new frames on it, SurfaceCodec and EncoderGl turn each buffer swap into one encoder
 * input, and CameraGl returns the fed preview image to the app's pixel reads. The shared static
 * shadow state is cleared after each test, and the rule tests check detection directly on
 * AlarmsComparator.
 */
package cz.renrotix.securitycamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.os.BatteryManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import org.json.JSONObject;


import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import cz.renrotix.securitycamera.AppTestBase;
import cz.renrotix.securitycamera.MainActivity;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.UniversalWorker;
import cz.renrotix.securitycamera.stub.FunctionsServer;
import unnamed.CameraSessionController.CameraSessionType;
import unnamed.AlarmsComparator;
import unnamed.CameraSettingsManager;
import unnamed.CameraStates;
import unnamed.CameraUtils;
import unnamed.FileStorage;

/**
 * The camera's engine: CameraService started as MainActivity starts it for a
 * signed-in camera user, its CameraThread detecting motion on frames the test feeds through the
 * camera shadows (still pictures, or preview frames the app renders into its H.264 encoder),
 * storing and sending alerts (images or videos), reporting its state and serving its HLS and RTSP streams.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraEngineTest.FedCamera.class, AppTestBase.CameraLens.class,
        CameraEngineTest.SurfaceCodec.class, CameraEngineTest.EncoderGl.class, CameraEngineTest.CameraGl.class, CameraEngineTest.CameraTexture.class})
public class CameraEngineTest extends AppTestBase {

    /** The test device's camera: each picture taken is the next frame the test fed (or the last). */
    @Implements(Camera.class)
    public static class FedCamera extends ShadowCamera {
        /**
         * Frames queued by the test and consumed one per picture; the queue is concurrent because
         * the camera thread polls it while the test thread adds.
         */
        static final ConcurrentLinkedQueue<byte[]> frames = new ConcurrentLinkedQueue<>();
        static volatile byte[] lastFrame;
        /**
         * Counts every takePicture call, including those that found the queue empty, so tests can
         * wait for shots of a given frame.
         */
        static volatile int taken;
        /** the texture the camera draws its preview into (the app's video streams, either camera API) */
        static volatile SurfaceTexture previewTexture;
        /** what the camera sees while it previews */
        static volatile Bitmap previewImage;
        @RealObject private Camera camera;

        @Implementation
        protected void setPreviewTexture(SurfaceTexture texture) {
            previewTexture = texture;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            byte[] frame = frames.poll();
            // With an empty queue the last frame is repeated, so one fed still frame serves every
            // later shot; if nothing was ever fed, the JPEG callback gets null.
            if (frame != null) lastFrame = frame;
            taken++;
            if (jpeg != null) jpeg.onPictureTaken(lastFrame, camera);
        }
    }

    /** The texture a camera2 capture session draws into (sized for the camera just before). */
    @Implements(SurfaceTexture.class)
    public static class CameraTexture extends ShadowSurfaceTexture {
        @RealObject private SurfaceTexture texture;

        @Implementation
        protected void nativeSetDefaultBufferSize(int width, int height) {
            // A camera2 session sizes its target texture just before drawing into it, so this call
            // is where the texture is caught for cameraFrame.
            FedCamera.previewTexture = texture;
        }
    }

    /** The encoder whose input surface the app draws its video frames into. */
    @Implements(MediaCodec.class)
    public static class SurfaceCodec extends ShadowMediaCodec {
        static volatile MediaCodec surfaceEncoder;
        @RealObject private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            // Remembers the codec so that EncoderGl knows which encoder a swap feeds; the returned
            // surface only has to be valid, and its texture is never used.
            surfaceEncoder = codec;
            return new Surface(new SurfaceTexture(0));
        }
    }

    /**
     * The GPU's part of the texture path: a frame the app draws and swaps into the encoder's
     * input surface reaches that encoder as one input frame.
     */
    @Implements(EGL14.class)
    public static class EncoderGl extends ShadowEGL14 {
        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            MediaCodec encoder = SurfaceCodec.surfaceEncoder;
            try {
                // 10_000 microseconds is a 10 ms wait for a free input buffer; with no encoder
                // yet, or none free, the frame is dropped and the swap still succeeds.
                int i = encoder == null ? -1 : encoder.dequeueInputBuffer(10_000);
                if (i >= 0) {
                    encoder.getInputBuffer(i).put(new byte[64]);
                    // The content does not matter, because the process callback writes a fixed
                    // output; the timestamp is System.nanoTime in microseconds, as
                    // queueInputBuffer expects.
                    encoder.queueInputBuffer(i, 0, 64, System.nanoTime() / 1000, 0);
                }
            } catch (IllegalStateException released) {
                // the stream stopped meanwhile
            }
            return true;
        }
    }

    /** The GPU reads back the camera's preview image the app renders (its snapshots). */
    @Implements(GLES20.class)
    public static class CameraGl extends ShadowGLES20 {
        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, java.nio.Buffer pixels) {
            Bitmap image = FedCamera.previewImage;
            // Only RGBA reads into a ByteBuffer big enough for width x height x 4 bytes are
            // filled, e.g. 1,228,800 bytes for 640 x 480; any other read leaves the buffer
            // untouched.
            if (image != null && format == GLES20.GL_RGBA && pixels instanceof ByteBuffer
                    && pixels.capacity() >= width * height * 4) {
                // A duplicate keeps the caller's position and limit, and clear lets the copy start
                // at index 0 whatever the caller's position was.
                ByteBuffer out = ((ByteBuffer) pixels).duplicate();
                out.clear();
                // The fed image is scaled to the requested read size, so a read of any size gets
                // the whole scene.
                Bitmap.createScaledBitmap(image, width, height, true).copyPixelsToBuffer(out);
            }
        }
    }

    /**
     * The device's encoders, as stand-ins: H.264 turning each frame into one key frame (with
     * its SPS and PPS in the output format), AAC turning each input into one short frame.
     */
    private static void addEncoders() {
        // Each input becomes a fixed 407-byte output: a seven-byte prefix and 400 filler bytes of
        // 0x5a, which the RTSP test finds again in its RTP packet.
        ShadowMediaCodec.CodecConfig avc = new ShadowMediaCodec.CodecConfig(1 << 20, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84});
                byte[] slice = new byte[400];
                java.util.Arrays.fill(slice, (byte) 0x5a);
                out.put(slice);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // The app reads this codec-specific data from the output format; the RTSP test
                // expects it in the SDP's sprop-parameter-sets, Base64-encoded without the four
                // leading bytes of each array.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, (byte) 0x80, 0x1e, (byte) 0xda, 0x02, (byte) 0x80, (byte) 0xf6, (byte) 0x94}));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x06, (byte) 0xe2}));
            }
        });
        // Every AAC input yields the same six bytes, which the RTSP test expects after the AU
        // header.
        ShadowMediaCodec.CodecConfig aac = new ShadowMediaCodec.CodecConfig(1 << 16, 1024,
                (in, out) -> out.put(new byte[]{0x21, 0x10, 0x04, 0x60, (byte) 0x8c, 0x1c}));
        // by name (the app's encoder tests) and by type
        ShadowMediaCodec.addEncoder("c2.android.avc.encoder", avc);
        ShadowMediaCodec.addEncoder("video/avc", avc);
        ShadowMediaCodec.addEncoder("c2.android.aac.encoder", aac);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", aac);
        // One baseline profile at level 3.1, with both a byte-buffer and a surface color format,
        // so the app can choose either input path.
        MediaCodecInfo.CodecProfileLevel baseline = new MediaCodecInfo.CodecProfileLevel();
        baseline.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        baseline.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{baseline})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1)).build()).build());
        // the microphone: silence, at the pace of real recording
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    // Sleeping 20 ms per read paces the recorder like real capture instead of
                    // letting the audio thread spin.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
                // 20 ms of samples at two bytes each: at 44,100 Hz that is 44,100 x 2 / 50 = 1,764
                // bytes, capped at the size asked for.
                return Math.min(sizeInBytes, record.getSampleRate() * 2 / 50);
            }
        });
    }

    /** The camera shows a new frame in its preview texture (what the camera hardware signals). */
    private static void cameraFrame() {
        SurfaceTexture texture = FedCamera.previewTexture;
        if (texture != null) {
            // postEventFromNative is the private static entry point the native side calls; given a
            // weak reference to the texture, it notifies the texture's frame-available listener.
            org.robolectric.util.ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(java.lang.ref.WeakReference.class,
                            new java.lang.ref.WeakReference<>(texture)));
        }
    }

    /** Robolectric's camera parameters plus a lens. */

    private ServiceController<CameraService> service;

    @After
    public void stopCamera() throws InterruptedException {
        if (service != null) {
            try {
                // Any runtime failure of destroy is ignored, so that the wait and the static
                // resets below still run.
                service.destroy();
            } catch (RuntimeException ignored) {
            }
            // the camera thread finishes (and frees the camera and the stream port) in this test
            runUntil(() -> CameraStates.getCameraThreadState() == 0);
        }
        // These shadow fields are static and would otherwise carry frames, textures and the
        // encoder into the next test.
        FedCamera.frames.clear();
        FedCamera.lastFrame = null;
        FedCamera.taken = 0;
        FedCamera.previewTexture = null;
        FedCamera.previewImage = null;
        SurfaceCodec.surfaceEncoder = null;
    }


    @Test
    public void motionOnCameraFramesStoresUploadsAndNotifiesMonitors() throws Exception {
        FedCamera.frames.add(jpeg(false));
        String cameraId = startCamera();
        // More than one shot means the still scene has been taken at least twice before the object
        // appears.
        runUntil(() -> FedCamera.taken > 1);
        FedCamera.frames.add(jpeg(true));
        runUntil(() -> message("alarmImage") != null);

        assertEquals(CameraSessionType.MOTION_DETECTION, cameraStates().getCurrentCameraSession());
        JSONObject alarm = message("alarmImage");
        assertEquals(cameraId, alarm.getString("cameraId"));
        String ts = alarm.getString("timeStamp");
        String file = "img_" + ts + "_s.jpg";
        byte[] uploaded = awaitTask(FirebaseStorage.getInstance().getReference()
                .child("uid-1/" + cameraId + "/" + file).getBytes(1 << 20));
        assertTrue("alarm image uploaded", uploaded.length > 0);
        // The database key splits the timestamp at its separator: the first eight characters name
        // the day node and the part after index 9 names the entry, while the stored file name uses
        // the whole timestamp.
        DataSnapshot entry = awaitTask(FirebaseDatabase.getInstance().getReference().child("alarms").child("uid-1")
                .child(cameraId).child("media").child(ts.substring(0, 8)).child(ts.substring(9)).get());
        assertTrue("alarm written to the Realtime Database", entry.exists());
        // The image may be in the files or the cache directory and in any subdirectory, so both
        // trees are searched.
        assertTrue("alarm image stored on the camera", findFile(context.getFilesDir(), file)
                || findFile(context.getCacheDir(), file));
    }

    /**
     * With video alerts on (mdVideo), the alert is the camera stream's video around the motion
     * (here on a camera2 device, the path of current phones).
     */
    @Test
    public void motionInTheVideoStreamStoresAndSendsTheAlertVideo() throws Exception {
        // mdVideo in the config_hw preferences switches alerts from images to videos.
        context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", 0).edit().putBoolean("mdVideo", true).commit();
        addEncoders();
        addCamera2Hardware();
        FedCamera.previewImage = scene(false);
        String cameraId = startCamera();
        // the camera streams the still scene for a while (its snapshots are compared), then someone walks in
        int[] frames = {0};
        runUntil(() -> {
            cameraFrame();
            // Frames are counted only once the encoder exists, so more than ten of them reach
            // detection through the stream before the scene changes.
            return SurfaceCodec.surfaceEncoder != null && ++frames[0] > 10;
        });
        assertEquals(CameraSessionType.MOTION_DETECTION, cameraStates().getCurrentCameraSession());
        FedCamera.previewImage = scene(true);
        runUntil(() -> {
            cameraFrame();
            return message("alarmImage") != null;
        });

        String ts = message("alarmImage").getString("timeStamp");
        String file = "vid_" + ts + ".ts";
        byte[] video = awaitTask(FirebaseStorage.getInstance().getReference()
                .child("uid-1/" + cameraId + "/" + file).getBytes(1 << 20));
        // MPEG-TS: at least two 188-byte packets, each starting with the sync byte 0x47 at offsets
        // 0 and 188.
        assertTrue("MPEG-TS video uploaded", video.length >= 376 && (video[0] & 0xff) == 0x47 && (video[188] & 0xff) == 0x47);
        // The expected v value starts with 480x640, the 640x480 output size with its sides swapped
        // for the 90° sensor, followed by a decimal duration and an integer start.
        DataSnapshot entry = awaitTask(FirebaseDatabase.getInstance().getReference().child("alarms").child("uid-1")
                .child(cameraId).child("media").child(ts.substring(0, 8)).child(ts.substring(9)).get());
        // the video's size, duration, start and block data
        assertTrue("video alert written to the Realtime Database",
                String.valueOf(entry.child("v").getValue()).matches("480x640;\\d+\\.\\d+;\\d+;.*"));
        assertTrue("alert video stored on the camera", findFile(context.getFilesDir(), file));
    }


    @Test
    public void cameraReportsUpLowDiscBatteryOverheatAndByeToMonitors() throws Exception {
        // EXTRA_TEMPERATURE is in tenths of a degree, so 300 is 30 °C, under the 45 °C limit set
        // next.
        context.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 80)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", 0).edit().putInt("overheatTemp", 45).commit();
        // an old alert day on the camera, and little free space left
        assertNotNull(FileStorage.getInstance(context).saveAlarmVideo(new byte[][]{new byte[5000]}, "20261201_101500", null, false));
        // The saved video must exist as the old day that the low-space cleanup is expected to
        // delete; 40 free blocks of 4096 bytes leave 160 KiB, against the 1 GiB of the base setup.
        ShadowStatFs.registerStats("/", 1 << 20, 40, 40);
        FedCamera.frames.add(jpeg(false));
        String cameraId = startCamera();
        runUntil(() -> message("cameraUp") != null && !FunctionsServer.calls("afterLowDiscC").isEmpty());
        assertEquals(cameraId, message("cameraUp").getString("cameraId"));
        JSONObject lowDisc = FunctionsServer.calls("afterLowDiscC").get(0).data;
        // dayDeleted is the day part of the saved video's timestamp.
        assertEquals("20261201", lowDisc.getString("dayDeleted"));
        assertEquals(cameraId, lowDisc.getString("cameraId"));

        // the battery runs down and gets hot (over the overheat limit of 45 °C)
        context.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 40)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 500));
        // 500 tenths is 50 °C, over the 45 °C limit, so both a status call and an overheat call
        // are expected.
        runUntil(() -> call("batteryStatus") != null && call("batteryOverheat") != null);
        assertEquals(40, call("batteryStatus").getInt("battLevel"));
        assertEquals("DISCHARGING", call("batteryStatus").getString("battScore"));
        assertEquals(50, call("batteryOverheat").getInt("battTemp"));
        assertTrue(call("batteryOverheat").getBoolean("overheated"));

        // the user switches the camera off
        CameraService.stopCameraAppHard(context);
        // stopCameraAppHard is the app's own stop path; the service's farewell reaches the
        // monitors as a cameraBye call.
        runUntil(() -> call("cameraBye") != null);
        assertEquals(cameraId, call("cameraBye").getString("cameraId"));
    }


    /**
     * The IP-camera stream enabled by the monitor's camera settings: a player's request
     * starts the live stream, whose playlist and MPEG-TS segments the camera serves.
     */
    @Test
    public void hlsServerServesSegmentsOfTheCameraStream() throws Exception {
        // ip set to "1" in config_hw enables the camera's stream server for this test.
        context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", 0).edit().putString("ip", "1").commit();
        addEncoders();
        FedCamera.frames.add(jpeg(false));
        startCamera();
        runUntil(() -> FedCamera.taken > 0);

        // a player asks for the playlist until a segment of the live stream is listed
        String[] playlist = new String[1];
        runUntil(() -> {
            cameraFrame();
            // The request itself starts the live stream, so polling both triggers it and waits
            // until live1.ts is listed, while cameraFrame keeps the encoder fed.
            playlist[0] = httpGet("/hls/live.m3u8");
            return playlist[0] != null && playlist[0].contains("live1.ts");
        });
        assertEquals(CameraSessionType.HLS, cameraStates().getCurrentCameraSession());
        assertTrue(playlist[0], playlist[0].startsWith("#EXTM3U") && playlist[0].contains("#EXT-X-TARGETDURATION:")
                && playlist[0].contains("#EXTINF:"));
        // ISO-8859-1 maps each byte to one char and back, so the text body returns the exact
        // segment bytes, and a segment is made of whole 188-byte packets.
        byte[] ts = httpGet("/hls/live1.ts").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue("MPEG-TS packets", ts.length > 0 && ts.length % 188 == 0);
        assertEquals(0x47, ts[0] & 0xff);
        assertEquals(0x47, ts[188] & 0xff);
    }

    /**
     * With the IP camera's password on, the app's own client gives the smarthome user and password
     * in the query (?user=&pwd=); the playlist's segments carry them on.
     */
    @Test
    public void hlsServerTakesTheUserAndPasswordFromTheQuery() throws Exception {
        startCameraWithPassword();

        String[] playlist = new String[1];
        runUntil(() -> {
            cameraFrame();
            playlist[0] = httpGet("/hls/live.m3u8?user=admin&pwd=secret");
            return playlist[0] != null && playlist[0].contains("live1.ts");
        });
        // The segment URIs in the playlist carry the same query, so a player that follows them
        // keeps its credentials.
        assertTrue(String.valueOf(playlist[0]), playlist[0] != null && playlist[0].contains("live1.ts?user=admin&pwd=secret"));
        assertNotNull(httpGet("/hls/live1.ts?user=admin&pwd=secret"));
    }

    /** A player that mistyped the password five times gets in with the right one a little later. */
    @Test
    public void hlsServerTakesTheRightPasswordAfterFiveMistypes() throws Exception {
        startCameraWithPassword();
        // A wrong password gets no 200 response and so returns null, five times in a row.
        for (int i = 0; i < 5; i++) org.junit.Assert.assertNull(httpGet("/hls/live.m3u8?user=admin&pwd=secert"));

        String[] playlist = new String[1];
        // The right password is retried on every round, and runUntil moves the clock on by half a
        // second per round, so any wait the server imposes after the mistypes can pass.
        runUntil(() -> {
            cameraFrame();
            playlist[0] = httpGet("/hls/live.m3u8?user=admin&pwd=secret");
            return playlist[0] != null && playlist[0].contains("live1.ts");
        });
        assertTrue(String.valueOf(playlist[0]), playlist[0] != null && playlist[0].contains("live1.ts"));
    }

    /**
     * The IP camera's RTSP stream: a player on the camera's RTSP port gets a session description
     * with the encoder's H.264 parameter sets, sets up RTP over its connection, plays the app's
     * encoded frames as RTP packets and tears the session down; the camera goes back to detection.
     */
    @Test
    public void rtspServerStreamsTheCameraAsRtp() throws Exception {
        context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", 0).edit().putString("ip", "1").commit();
        addEncoders();
        FedCamera.frames.add(jpeg(false));
        startCamera();
        runUntil(() -> FedCamera.taken > 0);

        try (RtspPlayer player = new RtspPlayer()) {
            assertTrue(player.call("OPTIONS", "", "").contains("DESCRIBE"));
            // DESCRIBE is what makes the camera switch to its RTSP session, which is checked right
            // after.
            String sdp = player.call("DESCRIBE", "", "Accept: application/sdp\r\n");
            assertTrue(sdp, sdp.startsWith("RTSP/1.0 200") && sdp.contains("m=video 0 RTP/AVP 96")
                    && sdp.contains("a=rtpmap:96 H264/90000") && sdp.contains("a=control:trackID=1")
                    && sdp.contains("sprop-parameter-sets=Z0KAHtoCgPaU,aM4G4g==") && sdp.contains("mpeg4-generic/"));
            assertEquals(CameraSessionType.RTSP, cameraStates().getCurrentCameraSession());
            // TCP interleaving: RTP for trackID=1, the video track, goes on channel 0 and RTCP on
            // channel 1; the Session id this response returns must be sent with every later
            // request.
            String setup = player.call("SETUP", "trackID=1", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n");
            assertTrue(setup, setup.startsWith("RTSP/1.0 200") && setup.contains("interleaved=0-1"));
            // Keeps only the word after "Session: ", dropping any following parameter and the rest
            // of the response.
            String session = setup.replaceAll("(?s).*Session: (\\w+).*", "$1");
            // The second track, trackID=0, is the audio, on channels 2 and 3 of the same session.
            assertTrue(player.call("SETUP", "trackID=0", "Transport: RTP/AVP/TCP;unicast;interleaved=2-3\r\nSession: "
                    + session + "\r\n").contains("interleaved=2-3"));
            assertTrue(player.call("PLAY", "", "Session: " + session + "\r\n").startsWith("RTSP/1.0 200"));

            // RTP on channel 0: version 2, payload type 96, the encoder's key frame as one NAL unit
            byte[] rtp = player.background(() -> {
                byte[] p;
                do {
                    p = player.readRtp(0);
                } while ((p[12] & 0x1f) != 5);
                return p;
            });
            // The top two bits of byte 0 are the RTP version, 2, and the low seven bits of byte 1
            // are the payload type.
            assertEquals(0x80, rtp[0] & 0xc0);
            assertEquals(96, rtp[1] & 0x7f);
            // 12 header bytes plus the encoder's 407-byte output without its four leading bytes:
            // 12 + 3 + 400 = 415, one packet holding a single NAL unit.
            assertEquals(12 + 3 + 400, rtp.length);
            assertEquals(0x65, rtp[12]);
            assertEquals(0x5a, rtp[rtp.length - 1]);
            // RTP on channel 2: one AAC frame (6 bytes) behind its AU header (AAC-hbr)
            byte[] aac = player.background(() -> player.readRtp(2));
            assertEquals(96, aac[1] & 0x7f);
            // 12 header bytes, a two-byte AU-headers-length of 16 bits, one two-byte AU header,
            // then the six AAC bytes: 22 in all.
            assertEquals(12 + 4 + 6, aac.length);
            assertEquals(16, aac[13]);
            // The AU header holds the frame size in its top 13 bits and index 0 in its low 3 bits,
            // so 6 bytes show as 6 << 3 = 48 in its second byte.
            assertEquals(6 << 3, aac[15] & 0xff);
            assertEquals(0x21, aac[16]);

            assertTrue(player.call("TEARDOWN", "", "Session: " + session + "\r\n").startsWith("RTSP/1.0 200"));
        }
        // After TEARDOWN the camera returns to detection on its own; runUntil gives it the
        // simulated time to do so.
        runUntil(() -> cameraStates().getCurrentCameraSession() == CameraSessionType.MOTION_DETECTION);
    }

    // --- rules -------------------------------------------------------------------------------

    /** Detection runs only while scheduled: outside the schedule the camera only takes its hot image. */
    @Test
    public void noDetectionOutsideTheSchedule() throws Exception {
        // schedulerOn with seven empty day lists means that no time of the week is scheduled.
        context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", 0).edit()
                .putBoolean("schedulerOn", true).putString("schedulerData", "[[],[],[],[],[],[],[]]").commit();
        FedCamera.frames.add(jpeg(false));
        startCamera();
        // the start sequence decides on detection first, then takes the hot image
        runUntil(() -> FedCamera.taken > 0);

        // Only the absence of detection is asserted; which other session runs is left open.
        assertFalse(cameraStates().getCurrentCameraSession() == CameraSessionType.MOTION_DETECTION);
    }

    /**
     * With night vision on, the block value goes through the sensitivity level, two levels up
     * (1448 → 724): a faint change in the dark (block differences about 300) is no motion, a
     * clear one is.
     */
    @Test
    public void nightVisionLowersTheBlockValueByTwoSensitivityLevels() throws Exception {
        context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", 0).edit().putString("nightVision", "on").commit();
        FedCamera.frames.add(nightFrame(0));
        startCamera();
        runUntil(() -> FedCamera.taken > 1);
        // The patch is 6 levels brighter on a dark gradient of 10 to 79, and after JPEG
        // compression its difference must stay under the lowered block value.
        FedCamera.frames.add(nightFrame(6));
        // faintShot is the shot that takes the faint frame; waiting one shot past it gives
        // detection a comparison after the change as well.
        int faintShot = FedCamera.taken + 1;
        runUntil(() -> FedCamera.taken > faintShot + 1);
        FedCamera.frames.add(nightFrame(200));
        runUntil(() -> message("alarmImage") != null);
        // One more shot after the alarm gives any second alarm time to reach the functions server
        // before the count.
        int afterAlarm = FedCamera.taken;
        runUntil(() -> FedCamera.taken > afterAlarm + 1);

        int alarms = 0;
        for (FunctionsServer.Message m : FunctionsServer.messages()) {
            if ("alarmImage".equals(m.json.optString("objType"))) alarms++;
        }
        assertEquals("only the clear change is motion", 1, alarms);
    }

    /** The alert that reaches the day's limit of alerts (2000) stops detection for the day. */
    @Test
    public void dayAlarmsLimitStopsDetection() throws Exception {
        FedCamera.frames.add(jpeg(false));
        // The counter lives in preferences named by the camera id, so it is set through the hook
        // that runs after registration and before the service starts; 1999 for today makes the
        // next alert the 2000th.
        startCamera(cameraId -> context.getSharedPreferences(cameraId, 0).edit()
                .putString("alarmsCounterDay", CameraUtils.getTimeStampDayPart()).putInt("alarmsCounter", 1999).commit());
        runUntil(() -> FedCamera.taken > 1);
        assertEquals(CameraSessionType.MOTION_DETECTION, cameraStates().getCurrentCameraSession());

        FedCamera.frames.add(jpeg(true));
        // The wait covers both the alert and the switch away from detection, which need not happen
        // in the same round.
        runUntil(() -> message("alarmImage") != null
                && cameraStates().getCurrentCameraSession() != CameraSessionType.MOTION_DETECTION);
        assertTrue(cameraStates().isDayAlarmsCounterOff());
        assertEquals(CameraSessionType.NONE, cameraStates().getCurrentCameraSession());
    }

    /**
     * A block counts when its difference is above the block threshold (1448 by default, the
     * sensitivity level 12); one such block is an alarm, the default grid being 4x3.
     */
    @Test
    public void motionThresholdCountsBlocksAboveTheBlockValue() throws Exception {
        addCameraHardware();
        CameraSettingsManager config = new CameraSettingsManager(context, false);
        assertEquals(1448, config.getAlarmMaxBlockValue());
        assertEquals(12, CameraUtils.alarmValueToSensitivity(1448));
        AlarmsComparator comparator = new AlarmsComparator(config);
        // One value per block: 12 for the default 4x3 grid.
        int[] blocks = new int[config.getBlockCountX() * config.getBlockCountY()];

        blocks[5] = 1448;
        // A block counts only when it is strictly above the threshold, so 1448 does not and 1449
        // does; index 5 is simply one of the blocks.
        assertFalse("a block at the threshold is no motion", comparator.isPositiveAlarm(blocks, 1448));
        blocks[5] = 1449;
        assertTrue("one block above it is motion", comparator.isPositiveAlarm(blocks, 1448));
    }

    /** An object over a quarter of a block is motion at a low sensitivity (level 6). */
    @Test
    public void objectOverAQuarterOfABlockIsMotionAtLowSensitivity() throws Exception {
        addCameraHardware();
        CameraSettingsManager config = new CameraSettingsManager(context, false);
        int bx = config.getBlockSizeX(), by = config.getBlockSizeY();
        Bitmap before = Bitmap.createBitmap(bx * config.getBlockCountX(), by * config.getBlockCountY(), Bitmap.Config.ARGB_8888);
        before.eraseColor(Color.BLACK);
        Bitmap after = before.copy(Bitmap.Config.ARGB_8888, true);
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        // A white rectangle of half a block's width and half its height covers a quarter of the
        // top-left block on black.
        new Canvas(after).drawRect(0, 0, bx / 2, by / 2, p);
        AlarmsComparator comparator = new AlarmsComparator(config);
        // compareImages gives the block differences of the two images, which are judged here
        // against the threshold of sensitivity level 6.
        assertTrue(comparator.isPositiveAlarm(comparator.compareImages(before, after), CameraUtils.alarmSensitivityToValue(6)));
    }

    /**
     * With the IP camera's password on, a player gets the stream only with the user and password
     * of the camera's smarthome document (Basic credentials); without them or with a wrong
     * password the camera is not asked for its stream.
     */
    @Test
    public void rtspServerRefusesAWrongPassword() throws Exception {
        startCameraWithPassword();

        try (RtspPlayer player = new RtspPlayer()) {
            String none = player.call("DESCRIBE", "", "");
            // Without an Authorization header the answer is 401 with a Basic challenge.
            assertTrue(none, none.startsWith("RTSP/1.0 401") && none.contains("WWW-Authenticate: Basic"));
            assertTrue(player.call("DESCRIBE", "", "Authorization: Basic " + basic("admin:wrong") + "\r\n").startsWith("RTSP/1.0 401"));
            assertEquals(CameraSessionType.MOTION_DETECTION, cameraStates().getCurrentCameraSession());

            String sdp = player.call("DESCRIBE", "", "Authorization: Basic " + basic("admin:secret") + "\r\n");
            assertTrue(sdp, sdp.startsWith("RTSP/1.0 200") && sdp.contains("H264/90000"));
            assertEquals(CameraSessionType.RTSP, cameraStates().getCurrentCameraSession());
        }
        // the player leaving ends its session
        runUntil(() -> cameraStates().getCurrentCameraSession() == CameraSessionType.MOTION_DETECTION);
    }

    private static String basic(String userPwd) {
        // Basic credentials are user:password in UTF-8, Base64-encoded, as the Authorization
        // header carries them.
        return java.util.Base64.getEncoder().encodeToString(userPwd.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    // --- helpers ------------------------------------------------------------------------------

    private CameraStates cameraStates() {
        return CameraStates.getInstance(context);
    }

    /** The body of an HTTP GET of the camera's stream server on this device, or null if not 200. */
    private static String httpGet(String path) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                    new java.net.URL("http://127.0.0.1:" + unnamed.HttpServer.HTTP_PORT + path).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(5000);
            // Any status other than 200, and any connection or read failure below, gives null,
            // which the polling loops treat as "not yet".
            if (c.getResponseCode() != 200) return null;
            try (java.io.InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
            }
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /**
     * An RTSP player on the camera's RTSP port. Each call runs on its own thread while the test
     * keeps the camera's frames coming (the server waits for the camera and its encoder).
     */
    private static class RtspPlayer implements AutoCloseable {
        final java.net.Socket socket = new java.net.Socket("127.0.0.1", unnamed.RtspServer.RTSP_PORT);
        final java.io.DataInputStream in = new java.io.DataInputStream(socket.getInputStream());
        final java.util.concurrent.ExecutorService thread = java.util.concurrent.Executors.newSingleThreadExecutor();
        int cseq;

        RtspPlayer() throws java.io.IOException {
            // Reads block for at most 20 s, so a server that stops answering fails the call
            // instead of hanging the test.
            socket.setSoTimeout(20000);
        }

        <T> T background(java.util.concurrent.Callable<T> work) throws Exception {
            // The single thread does the blocking socket work while this thread keeps feeding
            // frames and advancing the clock; get rethrows any failure of the work wrapped in an
            // ExecutionException.
            java.util.concurrent.Future<T> result = thread.submit(work);
            runUntil(() -> {
                cameraFrame();
                return result.isDone();
            });
            return result.get();
        }

        /** Sends a request and returns the response (status, headers, body), skipping RTP frames. */
        String call(String method, String path, String headers) throws Exception {
            return background(() -> {
                // CSeq rises by one per request, starting at 1.
                String request = method + " rtsp://127.0.0.1:" + unnamed.RtspServer.RTSP_PORT + "/" + path
                        + " RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n" + headers + "\r\n";
                socket.getOutputStream().write(request.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
                StringBuilder response = new StringBuilder();
                int b;
                // Interleaved frames, made of a $, a channel byte and a two-byte length, may come
                // before the response once RTP flows, and each is skipped whole; the first other
                // byte starts the status line.
                while ((b = in.read()) == '$') {
                    in.readUnsignedByte();
                    in.skipNBytes(in.readUnsignedShort());
                }
                int length = 0;
                StringBuilder line = new StringBuilder().append((char) b);
                while (true) {
                    b = in.read();
                    if (b < 0) break;
                    if (b == '\n') {
                        String l = line.toString().trim();
                        response.append(l).append("\r\n");
                        if (l.startsWith("Content-Length:")) length = Integer.parseInt(l.substring(15).trim());
                        // An empty line ends the headers; trim removes the CR, so lines ending in
                        // CRLF or in LF both work.
                        if (l.isEmpty()) break;
                        line.setLength(0);
                    } else {
                        line.append((char) b);
                    }
                }
                byte[] body = new byte[length];
                // The body is exactly Content-Length bytes, and none when that header is absent.
                in.readFully(body);
                return response.append(new String(body, java.nio.charset.StandardCharsets.US_ASCII)).toString();
            });
        }

        /** The next RTP packet of the channel. */
        byte[] readRtp(int channel) throws java.io.IOException {
            while (true) {
                int b = in.read();
                // Only interleaved frames are expected here, so anything else means the stream is
                // out of step.
                if (b != '$') throw new java.io.IOException("not an interleaved frame: " + b);
                int ch = in.readUnsignedByte();
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                // Packets of other channels are read and dropped.
                if (ch == channel) return packet;
            }
        }

        @Override
        public void close() throws java.io.IOException {
            // The socket is closed after the executor is shut down, so a read still blocked inside
            // a call ends with an exception.
            thread.shutdownNow();
            socket.close();
        }
    }

    /** The last message of this type that a function sent to a monitor device. */
    private static JSONObject message(String objType) {
        JSONObject found = null;
        for (FunctionsServer.Message m : FunctionsServer.messages()) {
            // Later matches replace earlier ones, so the newest message wins; the result is null
            // if there is none.
            if (objType.equals(m.json.optString("objType"))) found = m.json;
        }
        return found;
    }

    /** The last jsonForMonitorsC call of this type. */
    private static JSONObject call(String objType) {
        JSONObject found = null;
        for (FunctionsServer.Call c : FunctionsServer.calls("jsonForMonitorsC")) {
            if (objType.equals(c.data.optString("objType"))) found = c.data;
        }
        return found;
    }

    private static Intent battery(int status, int percent) {
        // EXTRA_LEVEL over an EXTRA_SCALE of 100 makes the level a percentage.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    private static boolean findFile(java.io.File dir, String name) {
        java.io.File[] files = dir.listFiles();
        if (files == null) return false;
        for (java.io.File f : files) {
            // Searches depth-first through subdirectories; listFiles gives null for a missing or
            // unreadable directory.
            if (f.getName().equals(name) || (f.isDirectory() && findFile(f, name))) return true;
        }
        return false;
    }

    /** A camera frame: a dark scene, or the same scene with a bright object in it. */
    private static byte[] jpeg(boolean withObject) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scene(withObject).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static Bitmap scene(boolean withObject) {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // A uniform dark background, so that only the object changes between frames.
        c.drawColor(Color.rgb(40, 60, 50));
        if (withObject) {
            Paint p = new Paint();
            p.setColor(Color.WHITE);
            // The object covers 228 x 272 = 62,016 pixels, about a fifth of the 640 x 480 frame.
            c.drawRect(203, 117, 431, 389, p);
        }
        return b;
    }

    /** A dark scene with a gradient, and a patch brighter by the given levels. */
    private static byte[] nightFrame(int patch) {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        for (int x = 0; x < 640; x += 8) {
            // Brightness rises from 10 at the left edge to 79 at x = 632, in 8-pixel stripes.
            int v = 10 + x * 70 / 640;
            p.setColor(Color.rgb(v, v, v));
            c.drawRect(x, 0, x + 8, 480, p);
        }
        if (patch > 0) {
            p.setColor(Color.argb(255, 0, 0, 0));
            for (int x = 200; x < 440; x += 8) {
                // The patch, from x 200 to 439 and y 100 to 379, follows the same gradient raised
                // by patch levels and capped at 255.
                int v = Math.min(255, 10 + x * 70 / 640 + patch);
                p.setColor(Color.rgb(v, v, v));
                c.drawRect(x, 100, x + 8, 380, p);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * The program's start for a signed-in camera user: the camera registered as UniversalWorker
     * registerCamera does, MainActivity starting CameraService, and the service's thread.
     */
    private String startCamera() throws Exception {
        return startCamera(cameraId -> { });
    }

    private String startCamera(java.util.function.Consumer<String> beforeStart) throws Exception {
        addCameraHardware();
        registerCamera(0); // service mode: MainActivity starts CameraService
        AppSettings settings = AppSettings.getInstance(context);
        String cameraId = settings.getCameraId();
        // a monitor of the same user
        java.util.Map<String, Object> monitor = new java.util.HashMap<>();
        monitor.put("userId", "uid-1");
        // The monitor document belongs to the same user and carries a device token for the monitor
        // side.
        monitor.put("fbToken", "monitor-device-token");
        com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("monitors").document("mon-1").set(monitor);
        // The hook runs once the camera id is known and before MainActivity starts anything, for
        // settings the start must already see.
        beforeStart.accept(cameraId);

        Robolectric.buildActivity(MainActivity.class).setup();
        Application app = (Application) context;
        // the camera service is created by binding, then promoted to the foreground (Android 8+)
        service = Robolectric.buildService(CameraService.class, new Intent(context, CameraService.class)).create();
        // MainActivity binds the service, so the pending connection is taken from the
        // application's unbound connections and completed with the binder of the service built
        // here.
        ServiceConnection connection = shadowOf(app).getUnboundServiceConnections().get(0);
        connection.onServiceConnected(new ComponentName(context, CameraService.class),
                service.get().onBind(new Intent(context, CameraService.class)));
        // Two simulated seconds let the service start its camera thread and take its first steps.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return cameraId;
    }

    private static void addCameraHardware() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back camera with its sensor at 90°, the only device of the old camera API.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** A back camera of the camera2 API (which the app then uses instead of the old one). */
    private void addCamera2Hardware() {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics lens = shadowOf(c);
        lens.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        lens.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        lens.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4f});
        lens.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(4.8f, 3.6f));
        lens.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1280, 960));
        lens.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        lens.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30)});
        lens.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        // 0x21 is the BLOB format used for still captures, offered here at 1280x960 and 640x480.
        lens.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* BLOB: JPEG */, new Size(1280, 960)).addOutputSize(0x21, new Size(640, 480))
                .addOutputSize(new Size(640, 480)).addOutputSize(new Size(320, 240)).build());
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", c);
    }

    /** A started IP camera (HLS and RTSP) whose smarthome document holds the user admin, password "secret". */
    private void startCameraWithPassword() throws Exception {
        // ip set to "3" in config_hw turns on both streams with the password check, as the tests
        // that use this helper expect.
        context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", 0).edit().putString("ip", "3").commit();
        addEncoders();
        FedCamera.frames.add(jpeg(false));
        String cameraId = startCamera();
        runUntil(() -> FedCamera.taken > 0);
        java.util.Map<String, Object> smarthome = new java.util.HashMap<>();
        smarthome.put("rtspUser", "admin");
        // Only a BCrypt hash is stored; a cost factor of 4, the lowest, keeps hashing quick in the
        // test.
        smarthome.put("rtspPwd", org.mindrot.jbcrypt.BCrypt.hashpw("secret", org.mindrot.jbcrypt.BCrypt.gensalt(4)));
        // Waiting for the write means the stream servers can see the credentials before the test's
        // first request.
        awaitTask(com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("smarthome").document(cameraId).set(smarthome));
    }
}
