/*
 * Runs the viewing side of a live WebRTC session with a remote camera, from setup through the call
 * until teardown. ICE servers come either from the launching intent or from a startRtcCall request
 * sent through NetWheel; with them AppRtcClient joins the signalling room, PeerConnectionClient
 * builds the peer connection and sends the offer, and remote candidates and the answer are fed
 * back in. Remote frames pass through a proxy sink to the full-screen renderer and, when audio or
 * video is enabled, to a recording encoder, while audio-only sessions draw a waveform instead.
 * After ICE connects, one Handler drives heartbeats, the session time limit and its countdown
 * snackbar. Zoom, drag, torch, night vision, camera switching and intercom are sent as JSON over
 * the data channel, and camera state comes back the same way. disconnect() releases everything,
 * and finishAndClose() returns the HD duration and camera id as the activity result.
 */
package cz.renrotix.securitycamera.webrtc;

import cz.renrotix.securitycamera.R;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;
import cz.renrotix.securitycamera.utils.WaveFormView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import unnamed.AppConfig;
import unnamed.AppRtcClient;
import unnamed.CallControlsListener;
import unnamed.CameraUtils;
import unnamed.CheckBoxDialogFragment;
import unnamed.CheckBoxDialogListener;
import unnamed.DialogHost;
import unnamed.DeviceInfo;
import unnamed.DrawableIds;
import unnamed.EncoderEventListener;
import unnamed.IceServerDecoder;
import unnamed.LayoutRes;
import unnamed.BasicListDialog;
import unnamed.LiveFeedUtils;
import unnamed.Log2;
import unnamed.LocalizedActivity;
import unnamed.PeerConnectionEvents2;
import unnamed.ResourceIds3;
import unnamed.RoomSessionInfo;
import unnamed.RtcHudFragment;
import unnamed.RtcOffer;
import unnamed.SignalingEvents;
import unnamed.StringResources;
import unnamed.HelpTipsManager;
import unnamed.TipButtonsListener;
import unnamed.ViewIds;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.math.MathUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;

/**
 * Activity for peer connection call setup, call waiting
 * and call view.
 */
public class MonRtcCallActivity extends LocalizedActivity implements SignalingEvents, PeerConnectionEvents2,
        CheckBoxDialogListener, CallControlsListener, DialogHost, TipButtonsListener {

    /**
     * list of allowed extra params
     */
    public static final String EXTRA_CAMERAS_FACINGS = "cz.renrotix.securitycamera.CAMERAS_FACINGS";
    public static final String EXTRA_CAMERA2 = "cz.renrotix.securitycamera.CAMERA2";
    public static final String EXTRA_VIDEO_WIDTH = "cz.renrotix.securitycamera.VIDEO_WIDTH";
    public static final String EXTRA_VIDEO_HEIGHT = "cz.renrotix.securitycamera.VIDEO_HEIGHT";
    public static final String EXTRA_VIDEO_FPS = "cz.renrotix.securitycamera.VIDEO_FPS";
    public static final String EXTRA_VIDEO_BITRATE = "cz.renrotix.securitycamera.VIDEO_BITRATE";
    public static final String EXTRA_VIDEOCODEC = "cz.renrotix.securitycamera.VIDEOCODEC";
    public static final String EXTRA_HWCODEC_ENABLED = "cz.renrotix.securitycamera.HWCODEC";
    public static final String EXTRA_FLEXFEC_ENABLED = "cz.renrotix.securitycamera.FLEXFEC";
    public static final String EXTRA_NOAUDIOPROCESSING_ENABLED =
            "cz.renrotix.securitycamera.NOAUDIOPROCESSING";
    public static final String EXTRA_AECDUMP_ENABLED = "cz.renrotix.securitycamera.AECDUMP";
    public static final String EXTRA_OPENSLES_ENABLED = "cz.renrotix.securitycamera.OPENSLES";
    public static final String EXTRA_DISABLE_BUILT_IN_AEC =
            "cz.renrotix.securitycamera.DISABLE_BUILT_IN_AEC";
    public static final String EXTRA_DISABLE_BUILT_IN_AGC =
            "cz.renrotix.securitycamera.DISABLE_BUILT_IN_AGC";
    public static final String EXTRA_DISABLE_BUILT_IN_NS =
            "cz.renrotix.securitycamera.DISABLE_BUILT_IN_NS";
    public static final String EXTRA_DISABLE_WEBRTC_AGC_AND_HPF =
            "cz.renrotix.securitycamera.DISABLE_WEBRTC_GAIN_CONTROL";
    public static final String EXTRA_AUDIO_BITRATE = "cz.renrotix.securitycamera.AUDIO_BITRATE";
    public static final String EXTRA_AUDIOCODEC = "cz.renrotix.securitycamera.AUDIOCODEC";
    public static final String EXTRA_ENABLE_RTCEVENTLOG = "cz.renrotix.securitycamera.ENABLE_RTCEVENTLOG";
    public static final String EXTRA_RUNTIME = "cz.renrotix.securitycamera.RUNTIME";
    public static final String EXTRA_SAVE_INPUT_AUDIO_TO_FILE_ENABLED =
            "cz.renrotix.securitycamera.SAVE_INPUT_AUDIO_TO_FILE";
    public static final String EXTRA_DATA_CHANNEL_ENABLED =
            "cz.renrotix.securitycamera.DATA_CHANNEL_ENABLED";
    public static final String EXTRA_RECORDING_ENABLED =
            "cz.renrotix.securitycamera.RECORDING_ENABLED";
    public static final String EXTRA_INTERCOM_ENABLED =
            "cz.renrotix.securitycamera.INTERCOM_ENABLED";
    /**
     * Parsed by LiveFeedUtils to decide whether audio, video and HD video are requested; a missing
     * or empty value falls back to "AHD" in onCreate.
     */
    public static final String EXTRA_LIVE_FEED_OPTIONS =
            "cz.renrotix.securitycamera.LIVE_FEED_OPTIONS";
    public static final String EXTRA_USE_HD_VIDEO_LEVEL = "cz.renrotix.securitycamera.USE_HD_VIDEO_LEVEL";
    /**
     * When true, the session is forced to the "SD" video level even if the live feed options ask
     * for HD.
     */
    public static final String EXTRA_HD_TIME_LIMIT = "cz.renrotix.securitycamera.EXTRA_HD_TIME_LIMIT";

    /**
     * Period in milliseconds of the statistics callback enabled in callConnected; each report
     * reaches onPeerConnectionStatsReady and updates the HUD.
     */
    private static final int STAT_CALLBACK_PERIOD = 1000;

    /**
     * What codes for timerHandler messages; timerCallback switches on them, and disconnect removes
     * all of them at once.
     */
    private static final int TIMER_HEARTBEAT = 1;
    private static final int TIMER_SESSION_TIMEOUT = 2;
    private static final int TIMER_SNACK_TICK = 3;

    /**
     * Increments added to the start progress bar, whose maximum is 100. They are reached in the
     * order room connected (13), offer sent (38), answer received (37) and ICE connected (12), and
     * they add up to exactly 100, so the bar is full when the call connects; setStartProgress
     * clamps any overshoot.
     */
    private static final int START_SEQ_CONNECTED = 12;
    private static final int START_SEQ_ROOM_CONNECTED = 13;
    private static final int START_SEQ_ANSWER = 37;
    private static final int START_SEQ_OFFER_SENT = 38;

    /**
     * Use ProxyVideoSink instead of direct access to renderer.
     * It allows to setup video render and call in random order.
     */
    public static class ProxyVideoSink implements VideoSink {
        /**
         * Guarded by the instance monitor because onFrame runs on the renderer's frame thread
         * while setTarget is called from the UI thread during connect and disconnect.
         */
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            // Frames that arrive before callConnected sets the renderer, or after disconnect
            // clears it, end here and are discarded.
            if (target == null) {
                Log2.rootTree.d("Dropping frame in proxy because target is null.");
                return;
            }

            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }
    /**
     * Always the first entry of remoteSinks; it points at fullscreenRenderer only between
     * callConnected and disconnect.
     */
    private final ProxyVideoSink remoteProxyRenderer = new ProxyVideoSink();
    /**
     * Receives remote frames as the second remote sink and records them; AvcEncoder2 is used when
     * video is on and AacEncoder for audio only, and it stays null when neither is enabled.
     */
    private AvcEncoder encoder;
    /**
     * Runs timerCallback on the main looper; set to null by disconnect so later calls find no
     * handler.
     */
    private Handler timerHandler;
    /**
     * Seconds left in the timeout countdown; set from the warning length when the warning fires
     * and decremented by each snack tick.
     */
    private int timeoutCounter;
    /**
     * Set once the user extends the session; tryShowAds then shows an ad regardless of the
     * interstitial counter and leaves the counter unreset.
     */
    private boolean timeProlonged;
    @Nullable
    private Snackbar timeoutSnackbar;
    @Nullable
    private WaveFormView waveFormView;
    @Nullable
    private GestureDetector mGestureDetector;
    @Nullable
    private ScaleGestureDetector mScaleDetector;
    @Nullable
    private ImageView infoImage;
    @Nullable
    private TextView infoZoom;
    @Nullable
    private RelativeLayout parentLayout;
    @Nullable
    private HelpTipsManager tips2;
    @Nullable
    private ProgressBar startProgress;
    @Nullable
    private LinearLayout startBox;
    @Nullable
    private InterstitialAd interstitialAd;
    @Nullable
    private AppSettings gNotifier;

    private PeerConnectionClient peerConnectionClient = null;
    @Nullable
    private AppRtcClient appRtcClient;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    /**
     * Holds the remote camera id used for the per-camera mute preference and the activity result,
     * plus the room id and video level sent to signalling.
     */
    private RoomSessionInfo roomConnectionParameters;
    /**
     * True only between ICE connected and ICE disconnected; it gates HUD statistics, control
     * visibility toggling, ad display and whether the result is RESULT_OK.
     */
    private boolean iceConnected;
    @Nullable
    private AudioDeviceManager audioManager = null;
    @Nullable
    private SurfaceViewRenderer fullscreenRenderer;
    /**
     * Passed to createPeerConnection; it holds the proxy renderer first and then the encoder when
     * one exists.
     */
    private final List<VideoSink> remoteSinks = new ArrayList<>();
    /**
     * Built from the ICE server list with a null second argument before startCall, then handed to
     * createPeerConnection when the room is joined.
     */
    @Nullable
    private RtcOffer signalingParameters;

    @Nullable
    private CallFragment callFragment;
    @Nullable
    private RtcHudFragment hudFragment;

    private PipHelper pip;
    private int[] camerasFacings; //if camerasCount > 1 is switch cameras possible
    /**
     * Length of camerasFacings; more than one enables the switch menu item, and more than two
     * (with camera app code 139 or above) opens the camera chooser instead of cycling.
     */
    private int camerasCount;
    /**
     * Starts from the "cameraNo" intent extra and is overwritten by each cameraStarted message; it
     * preselects the entry in the camera chooser.
     */
    private int cameraNo;
    /**
     * Camera app version code from the intent; code 75 or above moves heartbeats to the data
     * channel, and 139 or above enables night vision regardless of texture capture and the
     * multi-camera chooser.
     */
    private int cameraAppCode;
    private boolean callControlFragmentVisible = true;
    private long callStartedTimeMs = 0;
    private long callConnectedTimeMs = 0;
    /**
     * Set only by reportError so that the first reported error disconnects and later ones are
     * ignored; it also makes finishAndClose return RESULT_CANCELED.
     */
    private boolean isError;
    /**
     * Null until a cameraStarted message arrives and set back to null when a camera switch is
     * requested; while null, touch zoom, drag and the camera menu items do nothing or stay hidden.
     */
    @Nullable
    private CameraVideoCapturer.StartupValues cameraStateValues = null;
    /**
     * Restored in onCreate from the inverse of the per-camera "rtcMicEnabled" preference and
     * written back in disconnect.
     */
    private boolean cameraMute;
    private boolean nightVision;
    private boolean videoCallEnabled;
    private boolean audioCallEnabled;
    /**
     * Collects video size and rate from the first renderer resolution change and audio format from
     * the first remote samples; the encoder is prepared once nothing it needs is still missing.
     */
    private AvcEncoder.EncoderConfig mediaEncoderValues;
    private final ScaleListener mScaleListener = new ScaleListener();
    /**
     * Time of the last "free zoom not supported" toast, so that a continuing drag shows it at most
     * once every 3 seconds.
     */
    private long toastShown;
    /**
     * Suppresses the intercom warning for the rest of this activity after the user confirms it
     * with OK, even without ticking the checkbox.
     */
    private boolean intercomNoWarnAgain = false;
    public enum TouchState { NONE, DRAG, ZOOM }
    /**
     * Shared by DragTouchListener and ScaleListener; ZOOM, set when a pinch begins, blocks drag
     * handling until the next ACTION_UP.
     */
    private TouchState touchState = TouchState.NONE;

    public enum StartMethod { CALL_ICE_SERVERS, WITH_SDP_OFFER }
    @Nullable
    private StartMethod startMethod;
    /**
     * Remembers whether the HUD info box should be shown again when leaving picture-in-picture.
     */
    private boolean wasHudVisibleBeforePiP = false;
    // Log |msg|.
    private void logAndToast(String msg) {
        // Despite the method name, the message is only written to the debug log; nothing appears
        // on screen.
        Log2.rootTree.d(msg);
    }

    /**
     * May be called from any thread. The work is posted to the UI thread, and the isError check
     * there makes only the first reported error disconnect and finish the activity.
     */
    private void reportError(final String description) {
        Log2.rootTree.e("Error occured: %s", description);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    isError = true;
                    disconnectWithErrorMessage(description);
                }
            }
        });
    }

    // Disconnect from remote resources, dispose of local resources, and exit.
    private void disconnect() {
        // Each resource is released and then set to null, so repeated calls (onStop after a
        // hang-up, for example) do nothing further. Timers go first so no heartbeat or timeout
        // fires against a client being closed.
        if (timeoutSnackbar != null) {
            timeoutSnackbar.dismiss(); // manual dismiss
        }
        if (timerHandler != null) {
            // Passing null removes every pending heartbeat, timeout, countdown tick and delayed
            // tip.
            timerHandler.removeCallbacksAndMessages(null);
            timerHandler = null;
        }
        // The proxy is detached before the renderer is released so the frame thread no longer
        // pushes frames into a released renderer.
        remoteProxyRenderer.setTarget(null);
        if (appRtcClient != null) {
            appRtcClient.disconnectFromRoom();
            appRtcClient = null;
        }
        if (encoder != null) {
            encoder.finish(this);
            encoder = null;
        }
        if (fullscreenRenderer != null) {
            fullscreenRenderer.release();
            fullscreenRenderer.setVisibility(View.INVISIBLE);
            fullscreenRenderer = null;
        }
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }

        // Stores the mute state per camera as its inverse, "rtcMicEnabled", so the next call to
        // the same camera restores it.
        if (roomConnectionParameters != null && roomConnectionParameters.remoteId != null) {
            //store camera mute status
            getSharedPreferences(CameraUtils.getCamStatePrefsName(roomConnectionParameters.remoteId), Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("rtcMicEnabled", !cameraMute)
                    .apply();
        }

        if (hudFragment != null) hudFragment.setInfoBoxVisibile(false);
        if (waveFormView != null) waveFormView.setVisibility(View.INVISIBLE);
        if (infoImage != null) infoImage.setVisibility(View.INVISIBLE);
        if (infoZoom != null) infoZoom.setVisibility(View.INVISIBLE);

        // The start box is reused as a stop screen: its title changes, the start progress bar
        // hides and the stop spinner shows.
        if (startBox != null) {
            ((TextView)findViewById(ViewIds.rtccall_start_title)).setText(StringResources.mon_rtc_stop_title);
            if (startProgress != null) startProgress.setVisibility(View.GONE);
            ((ProgressBar)findViewById(ViewIds.rtccall_stop_progress)).setVisibility(View.VISIBLE);
            startBox.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Failure path of the ICE server request; the user-facing message is the connect-failed string
     * followed by the exception text.
     */
    private void connectFailed(Exception ex) {
        disconnectWithErrorMessage(getResources().getString(StringResources.server_error_connect_failed) + ": " + ex.getMessage());
    }

    /**
     * Does not set isError, so the result code still follows iceConnected; before ICE connects
     * that means RESULT_CANCELED.
     */
    private void disconnectWithErrorMessage(final String errorMessage) {
        Log2.rootTree.e("Critical error: %s", errorMessage);
        disconnect();
        finishAndClose();
    }

    @Nullable
    private Thread.UncaughtExceptionHandler previousUncaughtHandler;
    @Nullable
    private Thread.UncaughtExceptionHandler rtcUncaughtHandler;

    /**
     * Logs only; the handler installed in onCreate then forwards the exception to the previous
     * default handler.
     */
    private static void onUncaughtException(Thread t, Throwable e) {
        String msg = e.getMessage();
        Log2.rootTree.e(e, "UnhandledExceptionHandler in RTC: %s", msg);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // Without the remote id extra the activity cannot start a call, so it clears the stored
        // PiP flag and finishes before installing the exception handler or building any UI.
        if (!intent.hasExtra("cz.renrotix.securitycamera.rtcRemoteId")) {
            Log2.rootTree.e("Requesting create activity without intent data, probably due to PiP mode");
            DeviceInfo.storeIsMonRtcCallInPiP(this, false);
            finish();
            return;
        }
        // The previous default handler is captured so the new one can chain to it and onDestroy
        // can restore it.
        previousUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
        final Thread.UncaughtExceptionHandler previous = previousUncaughtHandler;
        rtcUncaughtHandler = (t, e) -> {
            onUncaughtException(t, e);
            if (previous != null) previous.uncaughtException(t, e);
        };
        Thread.setDefaultUncaughtExceptionHandler(rtcUncaughtHandler);

        setContentView(LayoutRes.activity_rtc_call);

        //set actionbar
        MaterialToolbar toolbar = (MaterialToolbar) findViewById(ViewIds.rtccall_toolbar);
        View controlsBox = findViewById(ViewIds.rtccall_controls_container);

        // Apply system bar and cutout insets as padding of the toolbar and the controls
        ViewCompat.setOnApplyWindowInsetsListener(toolbar,
                (v, insets) -> applyToolbarInsets(toolbar, controlsBox, v, insets)
        );

        // The toolbar becomes the action bar, so its home button arrives in onOptionsItemSelected
        // as android.R.id.home.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        CameraUtils.setSystemBarsLightText(getWindow(),true);
        CameraUtils.setSystemBarsTranslucent(getWindow(),true);
        // Keeps the screen on for the whole session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        iceConnected = false;
        signalingParameters = null;


        // Create UI controls.
        fullscreenRenderer = (SurfaceViewRenderer) findViewById(ViewIds.fullscreen_video_view);
        callFragment = new CallFragment();
        hudFragment = new RtcHudFragment();
        waveFormView = (WaveFormView) findViewById(ViewIds.rtccall_waveform);
        infoImage = (ImageView) findViewById(ViewIds.rtccall_info_img);
        infoImage.setVisibility(View.INVISIBLE);
        infoZoom = (TextView) findViewById(ViewIds.rtccall_info_zoom);
        infoZoom.setVisibility(View.INVISIBLE);
        startBox = (LinearLayout)findViewById(ViewIds.rtccall_start_box);
        startBox.setVisibility(View.VISIBLE);
        startProgress = (ProgressBar)startBox.findViewById(ViewIds.rtccall_start_progress);
        startProgress.setMax(100);
        startProgress.setProgress(0);

        // Create video renderers.
        EglBase rootEglBase = EglBase.create(null, EglBase.CONFIG_PLAIN);

        // One EglBase is created above and shared by the renderer and PeerConnectionClient so both
        // use the same GL context.
        final AppConfig constants = AppConfig.getInstance();
        String liveFeedOptions = intent.getStringExtra(EXTRA_LIVE_FEED_OPTIONS);
        if (liveFeedOptions == null || liveFeedOptions.isEmpty()) liveFeedOptions = "AHD";
        audioCallEnabled = LiveFeedUtils.isLiveFeedAudio(liveFeedOptions);
        videoCallEnabled = LiveFeedUtils.isLiveFeedVideo(liveFeedOptions);
        final boolean timeLimitExceeded = intent.getBooleanExtra(EXTRA_HD_TIME_LIMIT, false);
        // HD is chosen only when the options request HD video and the HD time limit has not been
        // reached; the level is reused for frame rate, room parameters and the startRtcCall
        // request.
        final String hdVideoLevel =
                LiveFeedUtils.isLiveFeedHdVideo(liveFeedOptions) && !timeLimitExceeded ? "HD" : "SD";

        // Audio-only sessions hide the renderer entirely; the waveform view takes its place after
        // connecting.
        fullscreenRenderer.setVisibility(videoCallEnabled ? View.VISIBLE : View.GONE);
        waveFormView.setVisibility(View.GONE);
        parentLayout = (RelativeLayout)findViewById(ViewIds.activity_mon_rtc_call);
        if (videoCallEnabled) {
            // Drag and pinch handling is installed only for video, which is also the only case
            // where the gesture detectors used by the listener are created.
            parentLayout.setOnTouchListener(new DragTouchListener());
        }
        remoteSinks.add(remoteProxyRenderer);
        if (videoCallEnabled || audioCallEnabled) {
            mediaEncoderValues = new AvcEncoder.EncoderConfig(videoCallEnabled, audioCallEnabled);
            // The encoder is registered as a remote sink, so it receives the same frames as the
            // renderer proxy.
            encoder = videoCallEnabled ? new AvcEncoder2(this, avcEncoderEvents) : new AacEncoder(this, avcEncoderEvents);
            remoteSinks.add(encoder);
        }
        pip = new PipHelper();
        // In video mode the PiP source rectangle follows the renderer; in audio mode it follows
        // the waveform view and the ratio is fixed at 4:3.
        if (videoCallEnabled) {
            pip.setOnLayoutChangeListener(this, fullscreenRenderer, true);
        } else {
            pip.setOnLayoutChangeListener(this, waveFormView, false);
        }
        // The renderer events are the only place the real remote frame size becomes known, so they
        // feed both the recording setup and the PiP aspect ratio.
        fullscreenRenderer.init(rootEglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                //nothing
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                Log2.rootTree.d("onFrameResolutionChanged: %1$dx%2$d rotation %3$d", videoWidth, videoHeight, rotation);
                // The encoder size is taken only once, while it is still waiting for video data.
                if (mediaEncoderValues != null && mediaEncoderValues.waitingForVideoData()) {
                    // For 90 or 270 degree rotation width and height are swapped so the recording
                    // is upright.
                    final int width = rotation % 180 == 0 ? videoWidth : videoHeight;
                    final int height = rotation % 180 == 0 ? videoHeight : videoWidth;
                    // Both sides are rounded down to multiples of 16; for example a 1080x1920
                    // frame rotated 90 degrees becomes 1920x1080 and then 1920x1072, since 1080/16
                    // is 67 and 67*16 is 1072.
                    final int vWidth = width/16*16;
                    final int vHeight = height/16*16;
                    final int fps = hdVideoLevel.equals("HD") ? constants.WEBRTC_HD_FPS() : constants.WEBRTC_DEFAULT_FPS();
                    final int bitRate = CameraUtils.calculateBitRate(vWidth, vHeight, fps, AppConfig.getInstance().WEBRTC_RECORD_BITS_PER_PIXEL());
                    mediaEncoderValues.setVideoData(vWidth, vHeight, fps, bitRate);
                    // Preparation waits until the audio format is known too;
                    // onRemoteAudioSampleReady prepares the encoder instead when audio arrives
                    // last.
                    if (! mediaEncoderValues.waitingForAudioData() && encoder != null) {
                        encoder.prepare(mediaEncoderValues);
                    }
                }
                // The PiP aspect ratio uses the displayed orientation; setAspectRatio ignores zero
                // sizes.
                if (rotation % 180 == 0) {
                    pip.setAspectRatio(videoWidth, videoHeight);
                } else {
                    pip.setAspectRatio(videoHeight, videoWidth);
                }
                // Pushes the updated builder to the system so the next PiP entry uses the new
                // ratio.
                pip.setPictureInPictureParams(MonRtcCallActivity.this);
            }
        });
        if (videoCallEnabled) {
            fullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            fullscreenRenderer.setEnableHardwareScaler(true /* enabled */);
            // Both detectors are fed from DragTouchListener; double tap zooms and single tap
            // toggles the controls.
            mScaleDetector = new ScaleGestureDetector(this, mScaleListener);
            mGestureDetector = new GestureDetector(this, new TapListener());
        }
        touchState = TouchState.NONE;

        gNotifier = AppSettings.getInstance(this);
        cameraMute = false;
        Log2.rootTree.d("Starting call activity for %s video level", hdVideoLevel);
        // Zero when the extra is missing, which keeps the camera below every version threshold.
        cameraAppCode = intent.getIntExtra("cz.renrotix.securitycamera.rtcRemoteAppCode", 0);
        // A random decimal id from 0 to 999999 names the signalling room and is also sent as
        // sessionNo in the startRtcCall request.
        String roomId = Integer.toString((int) (Math.random() * 1000*1000));
        String remoteId = intent.getStringExtra("cz.renrotix.securitycamera.rtcRemoteId");
        roomConnectionParameters =
                new RoomSessionInfo(
                        remoteId,
                        roomId,
                        hdVideoLevel,
                        cameraAppCode,
                        false);
        // Signalling events from this client arrive back on this activity through the
        // SignalingEvents methods.
        appRtcClient = new AppRtcClient(MonRtcCallActivity.this, roomConnectionParameters, this);

        // Get Intent parameters.
        int videoWidth = intent.getIntExtra(EXTRA_VIDEO_WIDTH, 0);
        // Missing extras default to 0 and are passed to PeerConnectionParameters unchanged.
        int videoHeight = intent.getIntExtra(EXTRA_VIDEO_HEIGHT, 0);
        int videoFps = intent.getIntExtra(EXTRA_VIDEO_FPS, 0);
        int videoStartBitrate = intent.getIntExtra(EXTRA_VIDEO_BITRATE, 0);
        String videoCodec = intent.getStringExtra(EXTRA_VIDEOCODEC);
        boolean hwCodecAcceleration = intent.getBooleanExtra(EXTRA_HWCODEC_ENABLED, true);
        boolean flexfecEnabled = intent.getBooleanExtra(EXTRA_FLEXFEC_ENABLED, false);
        int audioStartBitrate = intent.getIntExtra(EXTRA_AUDIO_BITRATE, 0);
        String audioCodec = intent.getStringExtra(EXTRA_AUDIOCODEC);
        boolean noAudioProcessing = intent.getBooleanExtra(EXTRA_NOAUDIOPROCESSING_ENABLED, false);
        boolean aecDump = intent.getBooleanExtra(EXTRA_AECDUMP_ENABLED, false);
        boolean saveInputAudioToFile = intent.getBooleanExtra(EXTRA_SAVE_INPUT_AUDIO_TO_FILE_ENABLED, false);
        boolean useOpenSLES = intent.getBooleanExtra(EXTRA_OPENSLES_ENABLED, false);
        boolean disableBuiltInAEC = intent.getBooleanExtra(EXTRA_DISABLE_BUILT_IN_AEC, false);
        boolean disableBuiltInAGC = intent.getBooleanExtra(EXTRA_DISABLE_BUILT_IN_AGC, false);
        boolean disableBuiltInNS = intent.getBooleanExtra(EXTRA_DISABLE_BUILT_IN_NS, false);
        boolean disableWebRtcAGCAndHPF = intent.getBooleanExtra(EXTRA_DISABLE_WEBRTC_AGC_AND_HPF, false);
        boolean enableRtcEventLog = intent.getBooleanExtra(EXTRA_ENABLE_RTCEVENTLOG, false);
        boolean intercomEnabled = intent.getBooleanExtra(EXTRA_INTERCOM_ENABLED, false);

        int[] cameraFacings = intent.getIntArrayExtra(EXTRA_CAMERAS_FACINGS);
        this.camerasFacings = cameraFacings;
        if (cameraFacings == null) {
            finish(); //this is unexpected and should never happen
        }
        this.camerasCount = cameraFacings.length;
        this.cameraNo = intent.getIntExtra("cameraNo", 0);

        // Get datachannel options
        PeerConnectionClient.DataChannelParameters dataChannelParameters = null;
        // The data channel is on unless the extra turns it off; zoom, torch, night vision, camera
        // switching, intercom and camera state all travel over it.
        if (intent.getBooleanExtra(EXTRA_DATA_CHANNEL_ENABLED, true)) {
            dataChannelParameters = new PeerConnectionClient.DataChannelParameters(true,
                    -1,
                    -1,
                    "",
                    false,
                    -1);
        }

        // Local capture options are built into PeerConnectionParameters here; loopback and tracing
        // are always off.
        peerConnectionParameters =
                new PeerConnectionClient.PeerConnectionParameters(videoCallEnabled,
                        audioCallEnabled,
                        false, //loopback,
                        false /*tracing*/, videoWidth, videoHeight, videoFps, videoStartBitrate, videoCodec,
                        hwCodecAcceleration, flexfecEnabled, audioStartBitrate, audioCodec, noAudioProcessing,
                        aecDump, saveInputAudioToFile, useOpenSLES, disableBuiltInAEC, disableBuiltInAGC,
                        disableBuiltInNS, disableWebRtcAGCAndHPF, enableRtcEventLog, dataChannelParameters, intercomEnabled, cameraAppCode);

        intent.getIntExtra(EXTRA_RUNTIME, 0);
        timeProlonged = false;
        // Created only now, so timer jobs and the delayed tip cannot be scheduled before setup
        // reaches this point.
        timerHandler = new Handler(timerCallback);

        // Cleared under its own monitor, so stale incoming data from an earlier session is not
        // read by this one.
        synchronized (gNotifier.rtcDataIn) {
            gNotifier.rtcDataIn.clear();
        }

        //restore camera mute status
        cameraMute = !getSharedPreferences(CameraUtils.getCamStatePrefsName(remoteId), Context.MODE_PRIVATE)
                .getBoolean("rtcMicEnabled", true);
        // Both fragments receive the full intent extras and are added in one transaction.
        callFragment.setArguments(intent.getExtras());
        hudFragment.setArguments(intent.getExtras());
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(ViewIds.rtccall_controls_container, callFragment);
        ft.add(ViewIds.rtccall_hud_container, hudFragment);
        ft.commit();
        // Create peer connection client.
        peerConnectionClient = new PeerConnectionClient(
                getApplicationContext(), rootEglBase, peerConnectionParameters, MonRtcCallActivity.this);
        // The factory must exist before onConnectedToRoomInternal calls createPeerConnection.
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        peerConnectionClient.createPeerConnectionFactory(options);

        IceServerDecoder iceServers = (IceServerDecoder) intent.getParcelableExtra("iceServers");
        // With ICE servers in the intent the call starts synchronously; a JSON error in them ends
        // the activity at once.
        if (iceServers != null) {
            //store ice servers to signaling params
            //without sending a startRtcCall command to camera
            startMethod = StartMethod.WITH_SDP_OFFER;
            Log2.rootTree.d("+++ iceServers: %s", iceServers.getIces().toString());
            try {
                List<PeerConnection.IceServer> l = iceServers.getDecodedIces();
                signalingParameters = new RtcOffer(l, null);
                startCall(); //calls appRtcClient.connectToRoom()
            } catch (JSONException e) {
                Log2.rootTree.e(e, "Error parsing ice servers from startRtcCall command's response");
                disconnectWithErrorMessage(getResources().getString(StringResources.server_error_connect_failed));
            }
        } else {
            //request ice servers from camera
            startMethod = StartMethod.CALL_ICE_SERVERS;
            Log2.rootTree.d("+++ iceServers: NONE");
            // Without ICE servers, a startRtcCall request carrying camera, monitor, user, session
            // number, video level, app code and country is sent through the jsonForCameraC
            // callable; success goes to handleIceServers and failure to connectFailed.
            final JSONObject jsonData = new JSONObject();
            CameraUtils.jsonPut(jsonData, "objType", "startRtcCall");
            CameraUtils.jsonPut(jsonData, "cameraId", remoteId);
            CameraUtils.jsonPut(jsonData, "monitorId", gNotifier.getMonitorId());
            CameraUtils.jsonPut(jsonData, "userId", gNotifier.getUserId());
            CameraUtils.jsonPut(jsonData, "userName", gNotifier.getUserName());
            CameraUtils.jsonPut(jsonData, "sessionNo", roomId);
            CameraUtils.jsonPut(jsonData, "hdVideoLevel", hdVideoLevel);
            CameraUtils.jsonPut(jsonData, "monitorAppCode", gNotifier.getAppVersionCode());
            CameraUtils.jsonPut(jsonData, "country", CameraUtils.getLocaleCountry(this));
            //send ice servers request to camera
            NetWheel.getInstance(this)
                    .sendToCallable("jsonForCameraC", jsonData)
                    .addOnSuccessListener(this, json -> handleIceServers(json))
                    .addOnFailureListener(this, e -> connectFailed(e));
        }

        // Back first closes an open help tip. Otherwise the call ends, and the activity finishes
        // right away only when no ad was shown, because an ad's dismissal callback finishes it
        // instead.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Log2.rootTree.d("Button back pressed");
                if (tips2 == null) {
                    final boolean tryShowResult = tryShowAds();
                    disconnect();
                    if (!tryShowResult) {
                        finishAndClose();
                    }
                } else {
                    closeTip();
                }
            }
        });
    }

    /**
     * Encoder callbacks go to a separate handler class that reaches back into this activity
     * through the static accessors at the end of the file.
     */
    private final EncoderEventListener avcEncoderEvents = new cz.renrotix.securitycamera.webrtc.RecordEventHandler(this);


    // Should be called from UI thread
    private void callConnected() {
        // The delay is measured from startCall, so the log shows the total setup time.
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        Log2.rootTree.d("Call connected: delay=" + delta + "ms");
        // ICE can report connected after an error or teardown; nothing is started then.
        if (peerConnectionClient == null || isError) {
            Log2.rootTree.d("Call is connected in closed or error state");
            return;
        }
        // Enable statistics callback.
        peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
        // Hiding the start box is what onPrepareOptionsMenu later reads as "connected".
        setStartProgress(START_SEQ_CONNECTED);
        startBox.setVisibility(View.GONE);
        // From here on, remote frames reach the screen.
        remoteProxyRenderer.setTarget(fullscreenRenderer);
        callFragment.updateButtons(true);
        // Rebuilds the menu so camera items can appear; they still wait for cameraStarted state.
        invalidateOptionsMenu();
        if (!videoCallEnabled) {
            waveFormView.setVisibility(View.VISIBLE);
        }
        // Local audio starts off and is switched on only while the intercom is active.
        peerConnectionClient.setAudioEnabled(false);
        callConnectedTimeMs = System.currentTimeMillis();
        if (hudFragment != null) hudFragment.setConnectedTimeMs(callConnectedTimeMs);
        // The session limit is counted from connection, not from activity start.
        startTimerJobs();
        // The connect tip is shown after 10 seconds only for video sessions where HelpTipsManager
        // reports it requested and unconfirmed; it is posted on timerHandler so disconnect cancels
        // it.
        if (videoCallEnabled && HelpTipsManager.activityTipRequest(this, 3) == 0
                && HelpTipsManager.isTipConfirmed(this, 5) == 0) {
            timerHandler.postDelayed(this::showConnectTip, 10000L);
        }
        // Every connected call increments the interstitial counter; once it reaches the configured
        // period an ad is preloaded here and shown later by tryShowAds when the user leaves.
        int interstitialCount = gNotifier.incInterstitialCount();
        if (gNotifier.showAds() && (interstitialCount >= AppConfig.getInstance().VIDEO_INTERSTITIAL_AD_PERIOD())) {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(
                    MonRtcCallActivity.this,
                    "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                    adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            Log2.rootTree.d("+++ onAdLoaded, thread: %d", Thread.currentThread().getId());
                            interstitialAd = ad;
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            //nothing
                        }
                    }
            );
        }
    }

    // This method is called when the audio manager has activated a new audio device.
    private void onAudioManagerDevicesChanged(
            final AudioDeviceManager.AudioDevice device) {
        // Called each time the audio manager selects a device; only the mute button image is
        // updated.
        Log2.rootTree.d("onAudioManagerDevicesChanged, selected: %s", device);
        callFragment.setMuteButtonImg(device, cameraMute);
    }

    /**
     * Runs on the UI thread once the room is joined. The peer connection must exist, using the ICE
     * servers in signalingParameters, before createOffer is called; the offer comes back through
     * onLocalDescription.
     */
    private void onConnectedToRoomInternal() {
        logAndToast("Creating peer connection, delay=" + (System.currentTimeMillis() - callStartedTimeMs) + "ms");
        setStartProgress(START_SEQ_ROOM_CONNECTED);
        peerConnectionClient.createPeerConnection(null, remoteSinks, null, signalingParameters);
        logAndToast("Creating OFFER...");
        peerConnectionClient.createOffer();
    }


    // --------------------------------------------------------------------
    // AppRTCClient.AppRTCSignalingEvents interface implementation.

    @Override
    public void onConnectedToRoom() {
        // Signalling callbacks may come from another thread, so the work is posted to the UI
        // thread.
        runOnUiThread(this::onConnectedToRoomInternal);
    }


    // Send local offer SDP to the other participant.
    private class StartCallRunnable implements Runnable {
        private final org.webrtc.SessionDescription localDescription;
        private final long delta;
        StartCallRunnable(org.webrtc.SessionDescription description, long difference) {
            localDescription = description;
            delta = difference;
        }
        public void run() {
            logAndToast("Sending " + localDescription.type + ", delay=" + delta + "ms");
            if (appRtcClient != null) {
                setStartProgress(START_SEQ_OFFER_SENT);
                if (signalingParameters != null && signalingParameters.initiator) {
                    appRtcClient.sendOfferSdp(localDescription);
                } else { //for incoming offer requests we need to embed the answer in the events
                    JSONObject data = new JSONObject();
                    CameraUtils.jsonPut(data, AppRtcClient.JSON_EVENTTYPE, AppRtcClient.JSON_EVENTTYPE_SPOFFER);
                    CameraUtils.jsonPut(data, AppRtcClient.JSON_EVENTDATA_TYPE, localDescription.type.canonicalForm());
                    CameraUtils.jsonPut(data, AppRtcClient.JSON_EVENTDATA_SDP, localDescription.description);
                    appRtcClient.uploadEvent(data);
                }
            }
        }
    }

    @Override
    public void onLocalDescription(final org.webrtc.SessionDescription desc) {
        // The delay is taken on the callback thread before posting, so UI queue time is not
        // included.
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        // The runnable sends the offer or uploads it as an event through AppRtcClient and advances
        // the progress bar.
        runOnUiThread(new cz.renrotix.securitycamera.webrtc.StartCallRunnable(this, desc, delta));
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        // Each local candidate is forwarded to signalling on the UI thread; it is dropped once
        // disconnect has cleared appRtcClient.
        Log2.rootTree.d("New local ice candidate: %s", candidate);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidate(candidate);
                }
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidateRemovals(candidates);
                }
            }
        });
    }

    @Override
    public void onRemoteDescription(final org.webrtc.SessionDescription desc) {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log2.rootTree.e("Received remote SDP for non-initilized peer connection.");
                    return;
                }
                logAndToast("Received remote " + desc.type + ", delay=" + delta + "ms");
                // Receiving the remote description is the third progress stage.
                setStartProgress(START_SEQ_ANSWER);
                peerConnectionClient.setRemoteDescription(desc);
            }
        });
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log2.rootTree.e(
                            "Received ICE candidate for a non-initialized peer connection.");
                    return;
                }
                // Remote candidates go straight to the peer connection; after disconnect they are
                // logged and dropped.
                peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log2.rootTree.e(
                            "Received ICE candidate removals for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.removeRemoteIceCandidates(candidates);
            }
        });
    }

    private class CallRunnable implements Runnable {
        private final long delta;
        CallRunnable(long difference) {
            delta = difference;
        }
        public void run() {
            logAndToast("ICE connected, delay=" + delta + "ms");
            iceConnected = true;
            callConnected();
        }
    }

    /**
     * ICE connected is the single trigger for callConnected; the delay is logged there.
     */
    @Override
    public void onIceConnected() {
        long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(new CallRunnable(delta));
    }

    /**
     * An ICE disconnect ends the call at once with no reconnection attempt; iceConnected is
     * cleared first, so the result becomes RESULT_CANCELED.
     */
    @Override
    public void onIceDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logAndToast("ICE disconnected");
                iceConnected = false;
                disconnect();
                finishAndClose();
            }
        });
    }

    @Override
    public void onPeerConnectionClosed() {}

    @Override
    public void onPeerConnectionStatsReady(final org.webrtc.StatsReport[] reports) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reports are ignored before connection and after an error, so the HUD only shows
                // statistics for a live call.
                if (!isError && iceConnected) {
                    hudFragment.updateEncoderStatistics(reports);
                }
            }
        });
    }

    /**
     * Returns true only when an ad was actually shown; callers then skip finishAndClose because
     * the ad's dismissal callback calls it.
     */
    private boolean tryShowAds() {
        final int interstitialCount = gNotifier.getInterstitialCount();
        // Conditions: connected, no error, ads enabled, counter at its period or session extended,
        // and not in PiP. An ad that has not finished loading counts as not shown, so the activity
        // finishes normally.
        if (iceConnected && ! isError && gNotifier.showAds() && (interstitialCount >= AppConfig.getInstance().VIDEO_INTERSTITIAL_AD_PERIOD() || timeProlonged)
            && ! pip.isInPiPMode()) {
            if (interstitialAd != null) {
                // The counter restarts only when the ad came from the counter; an extended session
                // shows one without consuming the count.
                if (! timeProlonged) gNotifier.resetInterstitialCount();
                Log2.rootTree.d("Showing interstitial ad");
                // The callback must be set before show so dismissal finishes the activity and the
                // impression time is stored in default preferences.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log2.rootTree.d("+++ onAdDismissedFullScreenContent");
                        finishAndClose();
                    }

                    @Override
                    public void onAdImpression() {
                        Log2.rootTree.d("+++ interstitial ad shown now");
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .edit()
                                .putLong("interstitialAdStarted", System.currentTimeMillis())
                                .apply();
                    }
                });
                interstitialAd.show(MonRtcCallActivity.this);
                return true;
            } else {
                Log2.rootTree.e("The interstitial isn't loaded yet");
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Depends on hudFragment and roomConnectionParameters, which are set in onCreate after the
     * remote id check.
     */
    private void finishAndClose() {
        Log2.rootTree.d("+++ finishAndClose");
        final Intent intent = new Intent();
        intent.putExtra("cz.renrotix.securitycamera.rtcCallHdDuration", hudFragment.getHdVideoDuration());
        intent.putExtra("cz.renrotix.securitycamera.cameraId", roomConnectionParameters.remoteId);
        // RESULT_OK only when ICE had connected and no error was reported.
        setResult((iceConnected && !isError) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Caches the three camera menu items, which enableMenuItems, disableMenuItems and
     * onPrepareOptionsMenu use afterwards.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mon_rtccall, menu);
        switchMenu = menu.findItem(ViewIds.rtccall_switch_cam);
        nightVisionMenu = menu.findItem(ViewIds.rtccall_night_vision);
        torchMenu = menu.findItem(ViewIds.rtccall_torch);
        return true;
    }

    /**
     * Called when a camera command is sent, so the user cannot stack commands while waiting for
     * the camera's reply over the data channel.
     */
    private void disableMenuItems() {
        switchMenu.setEnabled(false);
        nightVisionMenu.setEnabled(false);
        torchMenu.setEnabled(false);
        // The grey tint shows the disabled state; enableMenuItems clears the tint list to restore
        // the original icon colours.
        @ColorInt final int color = ContextCompat.getColor(this, ResourceIds3.grey_5);
        if (switchMenu.getIcon() != null) switchMenu.getIcon().setTint(color);
        if (nightVisionMenu.getIcon() != null) nightVisionMenu.getIcon().setTint(color);
        if (torchMenu.getIcon() != null) torchMenu.getIcon().setTint(color);
    }

    private void enableMenuItems() {
        switchMenu.setEnabled(true);
        nightVisionMenu.setEnabled(true);
        torchMenu.setEnabled(true);
        if (switchMenu.getIcon() != null) switchMenu.getIcon().setTintList(null);
        if (nightVisionMenu.getIcon() != null) nightVisionMenu.getIcon().setTintList(null);
        if (torchMenu.getIcon() != null) torchMenu.getIcon().setTintList(null);
    }

    // Activity interfaces
    @Override
    public void onPause() {
        // The decor listener installed in onResume is removed so system bar changes are ignored
        // while paused.
        super.onPause();
        final View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            decorView.setOnApplyWindowInsetsListener(null);
        } else {
            decorView.setOnSystemUiVisibilityChangeListener(null);
        }
        Log2.rootTree.d("Activity paused, is in PiP: %s", pip.isInPiPMode());
    }

    @Override
    public void onResume() {
        super.onResume();
        final View decorView = getWindow().getDecorView();
        // On API 30 and above control visibility follows system bar insets; older versions read
        // the legacy system UI visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            decorView.setOnApplyWindowInsetsListener((view, windowInsets) -> applyResumeInsets(view, windowInsets));
        } else {
            decorView.setOnSystemUiVisibilityChangeListener(visibility -> applyVisibilityFlags(visibility));
        }
        Log2.rootTree.d("Activity resumed, is in PiP: %s", pip.isInPiPMode());
    }

    @Override
    public void onStart() {
        super.onStart();
        Log2.rootTree.d("Activity started");
    }

    /**
     * Stopping the activity ends the call. In picture-in-picture the activity stays visible and is
     * not stopped, so the call continues.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log2.rootTree.d("Activity stopped");
        disconnect();
    }

    /**
     * Signalling reception begins only once the peer connection exists, so remote descriptions and
     * candidates always find one.
     */
    private void startReceiver() {
        if (appRtcClient != null) appRtcClient.startReceiver();
    }

    /**
     * Leaving with the home button enters picture-in-picture where enterPictureInPictureMode acts;
     * on API 31 and above auto-enter is set on the builder instead.
     */
    @Override
    public void onUserLeaveHint() {
        //home button pressed, let's go to PiP (Picture in Picture mode) if available
        if (pip != null) {
            pip.enterPictureInPictureMode(this);
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPipMode, Configuration configuration) {
        Log2.rootTree.d("+++ onPictureInPictureModeChanged, is in Pip: %s", inPipMode);
        // Before API 26 the callback is not handled, so nothing below runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            super.onPictureInPictureModeChanged(inPipMode, configuration);
        } else {
            return;
        }
        // Stores the PiP flag per user, the same flag onCreate clears when started without call
        // data.
        DeviceInfo.storeIsMonRtcCallInPiP(this, gNotifier.getUserId(), inPipMode);
        // Controls are hidden in PiP and shown again when leaving it.
        updateCallControlFragmentVisibility(!inPipMode);
        if (hudFragment != null) {
            if (inPipMode) {
                //hide info box and store its visibility state
                hudFragment.setInfoBoxVisibile(false);
                wasHudVisibleBeforePiP = hudFragment.isInfoBoxVisible();
            } else if (wasHudVisibleBeforePiP) {
                //set visible hud info box if it has been visible before PiP entering
                hudFragment.setInfoBoxVisibile(true);
            }
        }
    }


    @Override
    public void onDestroy() {
        // Restores the previous handler only if ours is still the default, so a handler installed
        // later by other code is not replaced.
        if (rtcUncaughtHandler != null && Thread.getDefaultUncaughtExceptionHandler() == rtcUncaughtHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousUncaughtHandler);
        }
        super.onDestroy();
    }

    // CallFragment.OnCallEvents interface implementation.
    @Override
    public void onCallHangUp() {
        // Same flow as Back and the home button: try an ad, disconnect, and finish now only when
        // no ad was shown.
        Log2.rootTree.d("OnCallHangUp");
        final boolean tryShowResult = tryShowAds();
        disconnect();
        if (!tryShowResult) {
            finishAndClose();
        }
    }

    /**
     * Shows or hides the HUD's statistics box.
     */
    @Override
    public void onToggleInfo() {
        hudFragment.toggleInfoBoxVisibility();
    }

    @Override
    public void onSwitchCamera() {
    }

    @Override
    public void onCaptureFormatChange(int width, int height, int framerate) {
    }

    @Override
    public boolean onGetAudioMuteStatus() {
        return cameraMute;
    }

    @Override
    public void onToggleMute() {
        // The audio manager exists only after startCall, so the toggle does nothing before that.
        if (audioManager == null) {
            return;
        }
        // The new value is applied to the peer connection and shown with an icon for the speaker,
        // wired headset or Bluetooth; other devices get no icon.
        cameraMute = !cameraMute;
        final AudioDeviceManager.AudioDevice currentAudioDevice = audioManager.getSelectedAudioDevice();
        Log2.rootTree.d("Current audio device " + currentAudioDevice.name() + " mute: " + cameraMute);
        if (peerConnectionClient != null)  peerConnectionClient.setAudioMute(cameraMute);
        if (currentAudioDevice == AudioDeviceManager.AudioDevice.SPEAKER_PHONE) {
            showInfoAudioStatusChanged(cameraMute ? DrawableIds.ic_speaker_off_svg : DrawableIds.ic_speaker_on_svg);
        } else if (currentAudioDevice == AudioDeviceManager.AudioDevice.WIRED_HEADSET) {
            showInfoAudioStatusChanged(cameraMute ? DrawableIds.ic_headset_disabled : DrawableIds.ic_headset);
        } else if (currentAudioDevice == AudioDeviceManager.AudioDevice.BLUETOOTH) {
            showInfoAudioStatusChanged(cameraMute ? DrawableIds.ic_bluetooth_audio_disabled : DrawableIds.ic_bluetooth_audio);
        }
        callFragment.setMuteButtonImg(currentAudioDevice, cameraMute);
    }

    /**
     * The record button is disabled here and re-enabled by the encoder callback after cleanup, so
     * repeated taps cannot start or stop twice.
     */
    @Override
    public void onToggleRecording() {
        if (encoder != null) {
            // Recording starts only from PREPARED; an encoder in any other state ignores the tap.
            if (encoder.getStatus() == AvcEncoder.EncoderStatus.RECORDING) {
                callFragment.setRecordButtonEnabled(false);
                encoder.stopRecording(this);
            } else if (encoder.getStatus() == AvcEncoder.EncoderStatus.PREPARED) {
                callFragment.setRecordButtonEnabled(false);
                encoder.startRecording(this);
            }
        }
    }

    /**
     * Needs appRtcClient and signalingParameters set beforehand; the room connection answers
     * asynchronously through onConnectedToRoom.
     */
    private void startCall() {
        if (appRtcClient == null) {
            Log2.rootTree.e("AppRTC client is not allocated for a call.");
            return;
        }
        Log2.rootTree.d("Starting call");
        // Baseline for every delay reported during setup.
        callStartedTimeMs = System.currentTimeMillis();

        // Start room connection.
        appRtcClient.connectToRoom();

        // Create and audio manager that will take care of audio routing,
        // audio modes, audio device enumeration etc.
        audioManager = AudioDeviceManager.create(getApplicationContext());
        // Store existing audio settings and change audio mode to
        // MODE_IN_COMMUNICATION for best possible VoIP performance.
        Log2.rootTree.d("Starting the audio manager...");
        // The callback forwards each device change to onAudioManagerDevicesChanged, which
        // refreshes the mute button image.
        audioManager.start(new AudioDeviceCallback() {
            // This method will be called each time the number of available audio
            // devices has changed.
            @Override
            public void onAudioDeviceChanged(AudioDeviceManager.AudioDevice audioDevice) {
                onAudioManagerDevicesChanged(audioDevice);
            }
        });
    }

    // Toggle visibility of call control fragment and info box.
    private void toggleCallControlFragmentVisible() {
        // Tapping does nothing before connection or before the call fragment is attached.
        if (! iceConnected || ! callFragment.isAdded()) {
            return;
        }
        callControlFragmentVisible = ! callControlFragmentVisible;
        updateCallControlFragmentVisibility();
    }

    /**
     * Acts only on a real change, so repeated inset or PiP callbacks do not create extra fragment
     * transactions.
     */
    private void updateCallControlFragmentVisibility(final boolean visible) {
        if (callControlFragmentVisible != visible) {
            callControlFragmentVisible = visible;
            updateCallControlFragmentVisibility();
        }
    }

    /**
     * Shown state brings back the action bar, shadows, call buttons and HUD; hidden state removes
     * them and makes the screen immersive. The call fragment is never hidden by the transaction,
     * only its buttons are.
     */
    private void updateCallControlFragmentVisibility() {
        ActionBar actionBar = getSupportActionBar();
        View shadowTop = findViewById(ViewIds.rtccall_topshadow);
        View shadowBottom = findViewById(ViewIds.rtccall_bottomshadow);
        FragmentManager fm = getSupportFragmentManager();
        // The show and hide calls are queued on this transaction; it is committed at the end of
        // this method.
        FragmentTransaction ft = fm.beginTransaction();

        // Immersive mode is left before the bars are shown, and entered only after everything else
        // is hidden.
        if (callControlFragmentVisible) {
            CameraUtils.setScreenImmersive(getWindow(), false);
            if (actionBar != null){
                actionBar.show();
            }
            shadowTop.setVisibility(View.VISIBLE);
            shadowBottom.setVisibility(View.VISIBLE);
            ft.show(callFragment);
            callFragment.setButtonsVisibility(true);
            ft.show(hudFragment);
        } else {
            if (actionBar != null) {
                actionBar.hide();
            }
            shadowTop.setVisibility(View.INVISIBLE);
            shadowBottom.setVisibility(View.INVISIBLE);
            callFragment.setButtonsVisibility(false);
            ft.hide(hudFragment);
            invalidateOptionsMenu();
            CameraUtils.setScreenImmersive(getWindow(), true);
        }
        // commitAllowingStateLoss permits the commit even after the state has been saved, as can
        // happen during PiP transitions.
        ft.commitAllowingStateLoss();
    }

    /**
     * Called by WebRTC's audio module with remote audio; it feeds the encoder setup and recording,
     * and in audio-only sessions also the waveform.
     */
    @Override
    public void onRemoteAudioSampleReady(final org.webrtc.audio.JavaAudioDeviceModule.AudioSamples audioSamples) {
        // Nothing is recorded unless audio is enabled and an encoder exists.
        if (audioCallEnabled && encoder != null) {
            // With video, preparation also needs the frame size from onFrameResolutionChanged;
            // whichever of the two arrives last prepares the encoder.
            if (videoCallEnabled) {
                if (mediaEncoderValues.waitingForAudioData()) {
                    mediaEncoderValues.setAudioData(audioSamples.getSampleRate(), audioSamples.getChannelCount());
                    if (! mediaEncoderValues.waitingForVideoData()) {
                        encoder.prepare(mediaEncoderValues);
                    }
                } else if (encoder.getStatus() == AvcEncoder.EncoderStatus.RECORDING) {
                    encoder.offerAudioData(audioSamples.getData());
                }
            } else {
                // Audio only: the first sample block fixes the format and prepares the encoder
                // straight away.
                if (mediaEncoderValues.waitingForAudioData()) {
                    mediaEncoderValues.setAudioData(audioSamples.getSampleRate(), audioSamples.getChannelCount());
                    encoder.prepare(mediaEncoderValues);
                } else if (encoder.getStatus() == AvcEncoder.EncoderStatus.RECORDING) {
                    encoder.offerAudioData(audioSamples.getData());
                }
            }
        }
        // The waveform is updated at most once every 50 ms.
        if (! videoCallEnabled && waveFormView != null) {
            if (System.currentTimeMillis() - lastWaveFormSample < 50) return;
            lastWaveFormSample = System.currentTimeMillis();
            final byte[] bytes = audioSamples.getData();
            // The stride, in bytes and even so it lands on 16-bit sample boundaries, spreads about
            // 25 readings across the buffer; for example 1920 bytes gives 1920/25 = 76, so samples
            // at bytes 0, 76 and so on up to 1900 are checked.
            final int step = (bytes.length/25/2*2); //need 2 multiples for short samples
            int max = 0;
            for (int i=0; i < bytes.length - 1; i+=step) {
                // Rebuilds a little-endian 16-bit sample; the low byte is masked so its sign does
                // not spill into the high byte.
                short sample = (short)(
                        (short)(bytes[i+1]<<8) | (short)(bytes[i] & 0xFF)
                );
                max = Math.max(max, Math.abs(sample));
            }
            // The peak is amplified 8 times and capped at 32768, then normalised to 0..1; a peak
            // of 2000 becomes 16000 and is drawn at about 0.49.
            max = Math.min(max*8, 32768); //amplification coefficient 8
            waveFormView.updateAmplitude(max/32768f, true);
        }
    }
    /**
     * Time of the last waveform update, used for the 50 ms throttle.
     */
    private long lastWaveFormSample = 0;

    /**
     * The remote side closing the channel ends the call on the UI thread, the same way as an ICE
     * disconnect.
     */
    @Override
    public void onChannelClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logAndToast("Remote end hung up; dropping PeerConnection");
                disconnect();
                finishAndClose();
            }
        });
    }

    /**
     * Signalling errors and peer connection errors share reportError and its one-time disconnect.
     */
    @Override
    public void onChannelError(final String description) {
        reportError(description);
    }


    // PeerConnectionEvents
    // --------------------------------------------------------------------
    // Peer connection events.
    @Override
    public void onPeerConnectionCreated() {
        // Starting the receiver only after the peer connection exists keeps early answers and
        // candidates from being logged and dropped.
        runOnUiThread(this::startReceiver);
    }

    @Override
    public void onPeerConnectionError(final String description) {
        reportError(description);
    }

    /**
     * Must run after timerHandler exists; callConnected calls it once per call.
     */
    private void startTimerJobs() {
        // The warning is scheduled the warning length before the limit; for a 10 minute limit and
        // a 30 second warning that is (600 - 30) * 1000 = 570000 ms.
        long delayMsec = (getVideoDurationLimitMinutes() * 60L - AppConfig.getInstance().WEBRTC_SESSION_TIMEOUT_WARNING_SECONDS()) * 1000L;
        timerHandler.sendEmptyMessageDelayed(TIMER_SESSION_TIMEOUT, delayMsec);
        // The first heartbeat waits one interval; app code 75 and above uses its own interval.
        if (cameraAppCode >= 75) {
            delayMsec = AppConfig.getInstance().WEBRTC_HEARTBEAT_INTERVAL_75();
        } else {
            delayMsec = AppConfig.getInstance().WEBRTC_HEARTBEAT_INTERVAL();
        }
        timerHandler.sendEmptyMessageDelayed(TIMER_HEARTBEAT, delayMsec);
    }

    /**
     * Runs on the main thread and handles all three message types.
     */
    private final Handler.Callback timerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            long delayMsec; //ms
            switch (msg.what) {
                // Starts a countdown of warning-length seconds at whose end the call ends unless
                // the user extends it.
                case TIMER_SESSION_TIMEOUT:
                    Log2.rootTree.d("Session timeout, showing snackbar with countdown");
                    // Removes any other pending warning, so at most one is queued.
                    timerHandler.removeMessages(msg.what);
                    timeoutCounter = AppConfig.getInstance().WEBRTC_SESSION_TIMEOUT_WARNING_SECONDS();
                    // In PiP no snackbar is shown, but the ticks below are still scheduled, so the
                    // call still ends on time.
                    if (!pip.isInPiPMode()) {
                        String timeoutStr = getResources().getQuantityString(R.plurals.in_x_seconds, timeoutCounter, timeoutCounter);
                        timeoutSnackbar = Snackbar.make(
                                callFragment.getSnackBarLayout(),
                                getString(StringResources.mon_rtc_snack_timeout, timeoutStr),
                                Snackbar.LENGTH_INDEFINITE);
                        timeoutSnackbar.setAction(
                                getString(StringResources.mon_rtc_snack_timeout_action),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Extending drops the pending ticks and schedules the next
                                        // warning a full limit minus the warning length from now.
                                        timerHandler.removeMessages(TIMER_SNACK_TICK);
                                        //prolong video
                                        timeProlonged = true;
                                        final int durationMinutes = getVideoDurationLimitMinutes();
                                        final long delayMsec = (durationMinutes * 60L - AppConfig.getInstance().WEBRTC_SESSION_TIMEOUT_WARNING_SECONDS()) * 1000L;
                                        Log2.rootTree.d("Clicked to prolong session for another %d minutes", durationMinutes);
                                        timerHandler.sendEmptyMessageDelayed(TIMER_SESSION_TIMEOUT, delayMsec);
                                        if (timeoutSnackbar != null) timeoutSnackbar.dismiss(); // manual dismiss
                                    }
                                });
                        timeoutSnackbar.show();
                    }
                    // One tick is queued for each second, at 1 s, 2 s and so on; with a 30 second
                    // warning the 30th tick brings the counter to 0 and ends the call.
                    for(int i = 0; i < timeoutCounter; i++) {
                        timerHandler.sendEmptyMessageDelayed(TIMER_SNACK_TICK, (i+1) * 1000L);
                    }
                    break;
                // Each heartbeat re-arms itself before sending, so one lost send does not stop
                // later ones.
                case TIMER_HEARTBEAT:
                    timerHandler.removeMessages(msg.what);
                    // From app code 75 the heartbeat goes over the data channel; older cameras
                    // receive it through the signalling client.
                    if (cameraAppCode >= 75) {
                        delayMsec = AppConfig.getInstance().WEBRTC_HEARTBEAT_INTERVAL_75();
                        timerHandler.sendEmptyMessageDelayed(TIMER_HEARTBEAT, delayMsec);
                        if (peerConnectionClient != null)
                            peerConnectionClient.sendOverDataChannel("{heartBeat:\"true\"}");
                    } else {
                        delayMsec = AppConfig.getInstance().WEBRTC_HEARTBEAT_INTERVAL();
                        timerHandler.sendEmptyMessageDelayed(TIMER_HEARTBEAT, delayMsec);
                        if (appRtcClient != null) appRtcClient.sendHeartBeat();
                    }
                    break;
                // Ticks above zero only refresh the snackbar text; the tick that reaches zero ends
                // the call.
                case TIMER_SNACK_TICK:
                    timeoutCounter--;
                    if (timeoutCounter > 0) {
                        if (!pip.isInPiPMode()) {
                            String timeoutStr = getResources().getQuantityString(R.plurals.in_x_seconds, timeoutCounter, timeoutCounter);
                            // The text is changed in place by reaching into the snackbar's content
                            // layout, since the snackbar itself is kept rather than recreated.
                            if (timeoutSnackbar != null) {
                                ((SnackbarContentLayout) ((ViewGroup) timeoutSnackbar.getView()).getChildAt(0))
                                        .getMessageView()
                                        .setText(
                                                getString(StringResources.mon_rtc_snack_timeout, timeoutStr)
                                        );
                            }
                        }
                    } else {
                        Log2.rootTree.d("Finishing webrtc call due to timeout");
                        if (timeoutSnackbar != null) timeoutSnackbar.dismiss(); // manual dismiss
                        // Same ending as a hang-up: try an ad, disconnect, and finish directly
                        // only when no ad was shown.
                        final boolean tryShowResult = tryShowAds();
                        disconnect();
                        if (!tryShowResult) {
                            finishAndClose();
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Wraps one PictureInPictureParams builder for the whole activity. The builder stays null when
     * the API level or device lacks PiP, and then every method except isInPiPMode does nothing.
     */
    public class PipHelper {

        private PictureInPictureParams.Builder pipBuilder;

        /**
         * Private constructor; the activity creates one helper in onCreate.
         */
        private PipHelper() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                this.pipBuilder = new PictureInPictureParams.Builder();
                // On API 31 and above the system enters PiP by itself when the user leaves, so no
                // manual call is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pipBuilder.setAutoEnterEnabled(true);
                }
            }
        }

        /**
         * Before API 24 this always reports false.
         */
        private boolean isInPiPMode() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                    isInPictureInPictureMode();
        }

        private void enterPictureInPictureMode(Activity activity) {
            // Manual entry is used only on API 26 to 30, the range without auto-enter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    && pipBuilder != null) {
                activity.enterPictureInPictureMode(pipBuilder.build());
            }
        }

        /**
         * Zero sizes are skipped because a ratio with a zero side is meaningless; this happens
         * before the first frame size is known.
         */
        private void setAspectRatio(int width, int height) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && width != 0 && height != 0 && pipBuilder != null) {
                final Rational aspectRatio = new Rational(width, height);
                pipBuilder.setAspectRatio(aspectRatio);
            }
        }

        /**
         * The hint is the view's visible rectangle in window coordinates, so the PiP animation
         * starts from where the video is drawn.
         */
        private void setSourceRectHint(View view) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                view != null && pipBuilder != null) {
                Rect sourceRectHint = new Rect();
                view.getGlobalVisibleRect(sourceRectHint);
                pipBuilder.setSourceRectHint(sourceRectHint);
            }
        }

        /**
         * Registered only when the builder exists, so pipBuilder is never null here.
         */
        private void onLayoutChanged(View view, Activity activity, View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Params are pushed only when the bounds actually change, not on every layout pass.
            if (left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom) {
                Log2.rootTree.d("+++ renderer view on layout change, setting PiP params: left=%1$d, top=%2$d, right=%3$d, bottom=%4$d (%5$dx%6$d)", left, top, right, bottom, right - left, bottom - top);
                setSourceRectHint(view);
                activity.setPictureInPictureParams(pipBuilder.build());
            }
        }

        /**
         * Called once from onCreate; the video flag controls seamless resizing and whether the
         * ratio is fixed.
         */
        private void setOnLayoutChangeListener(Activity activity, View view, boolean videoMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pipBuilder != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pipBuilder.setSeamlessResizeEnabled(videoMode);
                }
                view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                        onLayoutChanged(view, activity, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
                // Audio sessions have no frame size, so a fixed 4:3 window is used for the
                // waveform.
                if (! videoMode) {
                    pipBuilder.setAspectRatio(new Rational(4,3));
                }
            }
        }

        /**
         * Publishes the current builder state; called after each aspect ratio change.
         */
        private void setPictureInPictureParams(Activity activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pipBuilder != null) {
                activity.setPictureInPictureParams(pipBuilder.build());
            }
        }

    }

    /**
     * The toolbar takes the top inset and the controls box the bottom inset, and both take the
     * side insets, so neither overlaps bars or cutouts in edge-to-edge mode.
     */
    private static WindowInsetsCompat applyToolbarInsets(MaterialToolbar toolbar, View controlsBox, final View v, WindowInsetsCompat insets) {
        // system bars and display cutout
        final Insets insetPadding = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        toolbar.setPadding(
                insetPadding.left,
                insetPadding.top,
                insetPadding.right,
                0
        );
        controlsBox.setPadding(
                insetPadding.left,
                0,
                insetPadding.right,
                insetPadding.bottom
        );
        // Return CONSUMED if you don't want the window insets to keep being
        // passed down to descendant views.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Runs while resumed on API 30 and above: when the user reveals the system bars in immersive
     * mode, the call controls follow, but only after connection.
     */
    private WindowInsets applyResumeInsets(View view, WindowInsets windowInsets) {
        // The decor view applies the insets first; the returned insets are used below and
        // returned.
        final WindowInsets applied = view.onApplyWindowInsets(windowInsets); //passed windowInsets are consumed here!
        if (iceConnected && callFragment.isAdded()) {
            updateCallControlFragmentVisibility(
                    applied.isVisible(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars())
            );
        }
        return applied;
    }

    /**
     * Pre-API-30 version: the controls are shown exactly when the navigation bar is not hidden.
     */
    private void applyVisibilityFlags(int visibilityFlags) {
        if (iceConnected && callFragment.isAdded()) {
            updateCallControlFragmentVisibility(
                    (visibilityFlags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
            );
        }
    }

    /**
     * Double tap toggles between the smallest zoom and a close-up at the tapped point; single tap
     * toggles the controls.
     */
    public class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Without camera state the zoom steps and limits are unknown, so the tap is not
            // consumed.
            if (cameraStateValues == null || fullscreenRenderer == null) return false;
            int firstZoomValue = cameraStateValues.zoomValues.get(0);
            Log2.rootTree.d("+++ onDoubleTap, zoomValue " + cameraStateValues.zoomValue + ", first of values " + firstZoomValue);
            // When zoomed in, a double tap returns to the first listed zoom value centred at
            // 50,50.
            if (cameraStateValues.zoomValue > firstZoomValue) {
                showZoomOnScreen(firstZoomValue);
                mScaleListener.sendZoomRequest(
                        firstZoomValue,
                        50,
                        50
                );
            } else {
                // Otherwise it zooms to zoomMax but no further than 400.
                final int requiredZoomValue = Math.min(cameraStateValues.zoomMax, 400);
                showZoomOnScreen(requiredZoomValue);
                //center of renderer position, without rounding corners
                final int left = (parentLayout.getWidth() - fullscreenRenderer.getWidth())/2;
                // The renderer is centred in the parent, so half the size difference is subtracted
                // to get coordinates relative to the video.
                final int top = (parentLayout.getHeight() - fullscreenRenderer.getHeight())/2;
                // Zoom positions are percentages of the video width and height, 50 being the
                // centre.
                final float zoomX = (e.getX() - left)*100f/fullscreenRenderer.getWidth();
                final float zoomY = (e.getY() - top)*100f/fullscreenRenderer.getHeight();
                // At zoom Z the visible window is 100*100/Z percent wide, so its centre must stay
                // between 5000/Z and 100 - 5000/Z; at 400 that is 12.5 to 87.5.
                final float zoomXValid = MathUtils.clamp(zoomX, 5000f/requiredZoomValue, 100f - 5000f/requiredZoomValue);
                final float zoomYValid = MathUtils.clamp(zoomY, 5000f/requiredZoomValue, 100f - 5000f/requiredZoomValue);
                mScaleListener.sendZoomRequest(
                        requiredZoomValue,
                        zoomXValid,
                        zoomYValid
                );
            }
            return true;
        }

        /**
         * Waits until the gesture detector rules out a double tap, so a double tap does not also
         * toggle the controls.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            toggleCallControlFragmentVisible();
            return true;
        }
    }

    /**
     * One finger pans the zoomed picture, sending new zoom centres over the data channel; pinch
     * and taps go to the gesture detectors first.
     */
    public class DragTouchListener implements View.OnTouchListener {

        /**
         * Zoom centre when the finger went down, in video percent; the whole drag is measured from
         * it.
         */
        private final PointF start = new PointF();
        private final PointF dragDelta = new PointF();
        /**
         * Time of the last drag request, for the 200 ms throttle.
         */
        private long lastRequestTime;
        /**
         * Time of ACTION_DOWN; drags in the first 250 ms are ignored so taps do not pan.
         */
        private long downTouchTime;
        private float lastX;
        private float lastY;

        @SuppressWarnings("SuspiciousNameCombination")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns false before camera state arrives, so events are not consumed.
            if (cameraStateValues == null || ! videoCallEnabled) return false;
            // pass the events to the gesture detector
            mScaleDetector.onTouchEvent(event);
            // Both detectors see every event before the drag logic, so pinch and taps work
            // alongside dragging.
            mGestureDetector.onTouchEvent(event);
            // After a pinch the finger release only resets the state; the drag logic must not
            // treat it as the end of a drag.
            if (touchState == TouchState.ZOOM) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    touchState = TouchState.NONE;
                    return true;
                }
            }
            if(touchState == TouchState.NONE || touchState == TouchState.DRAG) {
                switch (event.getAction()) {
                    // Records the start centre and finger position and clears the accumulated
                    // offset.
                    case MotionEvent.ACTION_DOWN: {
                        downTouchTime = System.currentTimeMillis();
                        start.set(cameraStateValues.zoomX, cameraStateValues.zoomY);
                        lastX = event.getX();
                        lastY = event.getY();
                        dragDelta.set(0f, 0f);
                        break;
                    }
                    // Any move switches to DRAG, even while the sending guards still reject
                    // requests.
                    case MotionEvent.ACTION_MOVE: {
                        touchState = TouchState.DRAG;
                        sendDragRequest(event, false);
                        break;
                    }
                    // A drag sends one final request on release, bypassing the throttle so the
                    // last position is always sent.
                    case MotionEvent.ACTION_UP: {
                        if (touchState == TouchState.DRAG) {
                            sendDragRequest(event, true);
                        }
                        touchState = TouchState.NONE;
                        break;
                    }
                }
            }
            return true;
        }
        /**
         * The offset is turned into a new zoom centre and sent as zoomX and zoomY.
         */
        private void sendDragRequest(MotionEvent event, boolean finishingAction) {
            // No request while unzoomed (value 100, nothing to pan), within 250 ms of touch down,
            // or within 200 ms of the previous one unless this is the final request.
            if (cameraStateValues == null || peerConnectionClient == null ||
                fullscreenRenderer == null || cameraStateValues.zoomValue == 100 ||
                System.currentTimeMillis() - downTouchTime < 250 ||
                (!finishingAction && System.currentTimeMillis() - lastRequestTime < 200)
                ) {
                return;
            }
            lastRequestTime = System.currentTimeMillis();
            // The camera may not allow moving the zoom centre; then the user gets a toast at most
            // once every 3 seconds and nothing is sent.
            if (! cameraStateValues.freeZoom) {
                final long now = System.currentTimeMillis();
                if (now - toastShown >= 3000) {
                    toastShown = now;
                    Toast.makeText(MonRtcCallActivity.this, StringResources.pref_cam_zoom_no_free, Toast.LENGTH_SHORT)
                            .show();
                }
                return;
            }
            // The offset grows when the finger moves left or up, which moves the view right or
            // down in the picture.
            dragDelta.offset(lastX - event.getX(), lastY - event.getY());
            lastX = event.getX();
            lastY = event.getY();
            final float zoomValueF = cameraStateValues.zoomValue;

            // Limits in pixels come from the allowed centre range relative to the start centre; at
            // zoom 200, width 1000 and start 50 they are (25 - 50) * 1000/100 * 200/100 = -500 and
            // +500.
            final float leftLimit = (5000f/zoomValueF - start.x) * fullscreenRenderer.getWidth()/100*zoomValueF/100;
            final float rightLimit = (100f - 5000f/zoomValueF - start.x) * fullscreenRenderer.getWidth()/100*zoomValueF/100;
            final float topLimit = (5000f/zoomValueF - start.y) * fullscreenRenderer.getHeight()/100*zoomValueF/100;
            final float bottomLimit = (100f - 5000f/zoomValueF - start.y) * fullscreenRenderer.getHeight()/100*zoomValueF/100;
            //limit drag near to borders
            dragDelta.x = MathUtils.clamp(dragDelta.x, leftLimit, rightLimit);
            dragDelta.y = MathUtils.clamp(dragDelta.y, topLimit, bottomLimit);

            // Pixels are converted back to video percent at the current zoom; 500 px at width 1000
            // and zoom 200 gives 500/1000*100*100/200 = 25, so zoomX becomes 75.
            final float zoomXDelta = dragDelta.x/fullscreenRenderer.getWidth()*100*100/zoomValueF;
            final float zoomYDelta = dragDelta.y/fullscreenRenderer.getHeight()*100*100/zoomValueF;

            final float zoomX = start.x + zoomXDelta;
            final float zoomY = start.y + zoomYDelta;

            Log2.rootTree.d("+++ sending drag request to x:" + zoomX + ", y:" + zoomY);
            JSONObject jo = new JSONObject();
            CameraUtils.jsonPut(jo, "zoomX", zoomX);
            CameraUtils.jsonPut(jo, "zoomY", zoomY);
            peerConnectionClient.sendOverDataChannel(jo.toString());
        }
    }

    /**
     * Pinch zoom: the cumulative scale is turned into one of the camera's zoom steps, and with
     * free zoom the new centre keeps the picture point under the fingers fixed.
     */
    public class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Cumulative scale since onScaleBegin, relative to startZoom.
         */
        private float mScaleFactor;
        private int startZoom;
        private long lastRequestTime;
        private float lastDragX;
        private float lastDragY;

        /**
         * Sets ZOOM before checking the steps, so even a refused pinch blocks dragging until the
         * finger is lifted.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (cameraStateValues == null) return false;
            touchState = TouchState.ZOOM;
            Log2.rootTree.d("+++ touch_state: ZOOM (zoom started)");
            mScaleFactor = 1f;
            startZoom = cameraStateValues.zoomValue;
            lastDragX = detector.getFocusX();
            lastDragY = detector.getFocusY();
            // The pinch is accepted only when the camera offers more than one zoom step; the audio
            // status icon is hidden so it does not overlap the zoom text.
            if (cameraStateValues.zoomValues.size() > 1) {
                infoImage.removeCallbacks(hideInfoImage);
                infoImage.setVisibility(View.INVISIBLE);
                return true;
            }
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Log2.rootTree.d("+++ zoom finished");
            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (cameraStateValues == null || fullscreenRenderer == null) return false;
            // Scale factors multiply across events, so the total is relative to the zoom at pinch
            // start.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            final float scaleMin = 100f/startZoom;
            // The clamp keeps the target between 100 and zoomMax; at startZoom 200 and zoomMax 800
            // the factor stays within 0.5 to 4.
            final float scaleMax = cameraStateValues.zoomMax/(float)startZoom;
            mScaleFactor = MathUtils.clamp(mScaleFactor, scaleMin, scaleMax);
            int targetZoomValue = (int)(startZoom*mScaleFactor);
            // zoomValues must be sorted ascending. A miss returns minus the insertion point minus
            // one, which selects the next higher step, clamped to the last one; with steps of 5, a
            // target of 203 becomes 205.
            final int i = Collections.binarySearch(cameraStateValues.zoomValues, targetZoomValue);
            final int pos = (i < 0) ?
                    MathUtils.clamp(-i - 1, 0, cameraStateValues.zoomValues.size() - 1) :
                    i; //binary_search finds value by value
            final int requiredZoomValue = cameraStateValues.zoomValues.get(pos);
            showZoomOnScreen(requiredZoomValue);
            // The on-screen value updates on every event, but requests are throttled to one per
            // 200 ms.
            if (System.currentTimeMillis() - lastRequestTime < 200) return true;
            lastRequestTime = System.currentTimeMillis();

            float zoomX = 50;
            float zoomY = 50;
            // Without free zoom the centre stays at 50,50.
            if (cameraStateValues.freeZoom) {
                final float currentZoomValue = cameraStateValues.zoomValue;
                //center of renderer position, without rounding corners
                final int cameraOffsetFromCanvasLeft = (parentLayout.getWidth() - fullscreenRenderer.getWidth())/2;
                final int cameraOffsetFromCanvasTop = (parentLayout.getHeight() - fullscreenRenderer.getHeight())/2;
                // Pinch focus in video percent, corrected for the renderer's offset in the parent.
                final float zoomXZoomStart = (detector.getFocusX() - cameraOffsetFromCanvasLeft)*100/fullscreenRenderer.getWidth();
                final float zoomYZoomStart = (detector.getFocusY() - cameraOffsetFromCanvasTop)*100/fullscreenRenderer.getHeight();
                //focus point is kept on the same place of the picture
                final float deltaX = (zoomXZoomStart - 50)*100; //0 = centered left, 100 = centered right, 50 = center point
                // The picture point under the focus, zoomX + deltaX/current, must stay under the
                // focus at the new zoom; at focus 75, current 100, zoomX 50 and required 200 this
                // gives 25 + 50 - 12.5 = 62.5.
                final float zoomX1 = deltaX/currentZoomValue + cameraStateValues.zoomX - deltaX/requiredZoomValue;
                //drag component by second finger
                final float dragDelta = lastDragX - detector.getFocusX();
                // Movement of the pinch focus since the previous event pans as well, converted to
                // video percent at the new zoom.
                final float dragDeltaReflectedToZoom100 = (dragDelta*100/fullscreenRenderer.getWidth())*100/requiredZoomValue;
                final float zoomX2 = zoomX1 + dragDeltaReflectedToZoom100;
                // The same clamp as for double tap keeps the visible window inside the frame.
                zoomX = MathUtils.clamp(zoomX2, 5000f/requiredZoomValue, 100f - 5000f/requiredZoomValue);
                lastDragX = detector.getFocusX();
                //y-axis
                final float deltaY = (zoomYZoomStart - 50)*100;
                final float zoomY1 = deltaY/currentZoomValue + cameraStateValues.zoomY - deltaY/requiredZoomValue;
                final float dragYDelta = lastDragY - detector.getFocusY();
                final float dragYDeltaReflectedToZoom100 = (dragYDelta*100/fullscreenRenderer.getHeight())*100/requiredZoomValue;
                final float zoomY2 = zoomY1 + dragYDeltaReflectedToZoom100;
                zoomY = MathUtils.clamp(zoomY2, 5000f/requiredZoomValue, 100f - 5000f/requiredZoomValue);
                lastDragY = detector.getFocusY();
            }
            Log2.rootTree.d("+++ zoom required " + requiredZoomValue + " zoomX:" + zoomX + ", zoomY:" + zoomY);
            sendZoomRequest(requiredZoomValue, zoomX, zoomY);
            return true;
        }

        /**
         * The camera applies the value and centre and reports them back through
         * onDataChannelString, which updates cameraStateValues.
         */
        private void sendZoomRequest(int value, float zoomX, float zoomY) {
            if (cameraStateValues == null || peerConnectionClient == null) return;
            Log2.rootTree.d("+++ sending zoom request to " + value + " @ x:" + zoomX + ", y:" + zoomY);
            JSONObject jo = new JSONObject();
            CameraUtils.jsonPut(jo, "zoomValue", value);
            CameraUtils.jsonPut(jo, "zoomX", zoomX);
            CameraUtils.jsonPut(jo, "zoomY", zoomY);
            peerConnectionClient.sendOverDataChannel(jo.toString());
        }
    }

    /**
     * Closing resets tips2 to null, which is what lets Back end the call again.
     */
    private void closeTip() {
        if (tips2 != null) {
            tips2.close(this);
            tips2 = null;
        }
    }

    /**
     * Done marks the tip confirmed through HelpTipsManager before closing, so callConnected will
     * not schedule it again.
     */
    @Override
    public void onTipDoneClick() {
        if (tips2 != null) {
            tips2.storeConfirmed(this);
            closeTip();
        }
    }

    @Override
    public void onTipNextClick() {
        if (tips2 != null) tips2.showNext(this);
    }

    @Override
    public void onTipPrevClick() {
        if (tips2 != null) tips2.showPrev(this);
    }

    private class RecordEventHandler {
        public void onEncoderPrepared() {
            //nothing
        }
        public void onEncoderRecordStarted() {
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  if (callFragment != null ) callFragment.setRecordingOnUI(true);
                              }
                          }
            );
        }
        public void onEncoderRecordFinished() {
            //nothing
        }
        public void onEncoderCleanFinished() {
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  if (callFragment != null ) {
                                      callFragment.setRecordingOnUI(false);
                                      callFragment.setRecordButtonEnabled(true);
                                  }
                              }
                          }
            );
        }
    }

    /**
     * Adds one stage's share to the bar, capped at its maximum of 100.
     */
    private void setStartProgress(final int addedValue) {
        int progressValue = startProgress.getProgress() + addedValue;
        if (progressValue > startProgress.getMax()) progressValue = startProgress.getMax();
        // From API 24 the change is animated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            startProgress.setProgress(progressValue, true);
        else
            startProgress.setProgress(progressValue);
    }

    /**
     * Opens HelpTipsManager for tip set 3 with step 5 only; while it is open Back closes the tip
     * instead of ending the call.
     */
    private void showConnectTip() {
        showTip(new int[]{ 5 });
    }

    private void showTip(int[] steps) {
        tips2 = new HelpTipsManager(MonRtcCallActivity.this, 3, steps);
    }

    /**
     * Each call restarts the one-second hide timer, so the value stays visible during a continuing
     * pinch and disappears 1 s after the last change.
     */
    private void showZoomOnScreen(int zoomValue) {
        infoZoom.setText(CameraUtils.getZoomText(zoomValue));
        if (infoZoom.getVisibility() != View.VISIBLE) infoZoom.setVisibility(View.VISIBLE);
        infoZoom.removeCallbacks(hideZoomInfo);
        infoZoom.postDelayed(hideZoomInfo, 1000);
    }
    /**
     * Shared by showZoomOnScreen and the other methods that cancel it, so only one hide is ever
     * pending.
     */
    private final Runnable hideZoomInfo = new Runnable() {
        public void run() {
            infoZoom.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * Zoom text and audio icon share the same place, so the zoom text is hidden first and the icon
     * hides itself after 1 s.
     */
    private void showInfoAudioStatusChanged(@DrawableRes int resId) {
        infoZoom.removeCallbacks(hideZoomInfo);
        infoZoom.setVisibility(View.INVISIBLE);
        infoImage.setImageResource(resId);
        infoImage.setVisibility(View.VISIBLE);
        infoImage.removeCallbacks(hideInfoImage);
        infoImage.postDelayed(hideInfoImage, 1000);
    }
    /**
     * Also cancelled when a pinch begins and when the intercom starts, so the icon is not hidden
     * at the wrong time.
     */
    private final Runnable hideInfoImage = new Runnable() {
        public void run() {
            infoImage.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Success path of the startRtcCall request: the "iceServers" array is decoded and the call
     * starts; a missing or malformed array ends the activity with the connect-failed message.
     */
    private void handleIceServers(JSONObject json) {
        try {
            List<PeerConnection.IceServer> l = IceServerDecoder.getDecodedIces(json.getJSONArray("iceServers"));
            signalingParameters = new RtcOffer(l, null);
            startCall(); //calls appRtcClient.connectToRoom()
        } catch (JSONException e) {
            Log2.rootTree.e(e, "Error parsing ice servers from startRtcCall command's response");
            disconnectWithErrorMessage(getResources().getString(StringResources.server_error_connect_failed));
        }
    }

    /**
     * All three are null until onCreateOptionsMenu runs.
     */
    @Nullable
    MenuItem switchMenu;
    @Nullable
    MenuItem nightVisionMenu;
    @Nullable
    MenuItem torchMenu;

    /**
     * Camera items are shown only once connected and after camera state has arrived, and only for
     * video sessions.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Connection is read from the start box, which callConnected hides.
        boolean connected = (startBox.getVisibility() == View.GONE);
        //show switch button only if more than one camera is available
        final boolean showSwitchMenu = connected
                && cameraStateValues != null && camerasCount > 1 && videoCallEnabled;
        switchMenu.setVisible(showSwitchMenu);
        // Night vision is offered when the camera captures to texture or its app code is 139 or
        // above; the icon reflects the last reported state.
        final boolean showNightVisionMenu = connected
                && cameraStateValues != null && (cameraStateValues.captureToTexture || cameraAppCode >= 139) && videoCallEnabled;
        if (showNightVisionMenu) {
            nightVisionMenu.setIcon(nightVision ? DrawableIds.ic_night_vision_on_white : DrawableIds.ic_night_vision_off_white);
            nightVisionMenu.setVisible(true);
        } else {
            nightVisionMenu.setVisible(false);
        }
        //show torch button only if camera has flash
        final boolean showTorchMenu = connected && cameraStateValues != null &&
                cameraStateValues.torchSupported && videoCallEnabled;
        // The torch item shows only when the camera reports torch support, with an icon for its
        // current state.
        if (showTorchMenu) {
            torchMenu.setIcon(cameraStateValues.torchOn ? DrawableIds.ic_bulb_on_white : DrawableIds.ic_bulb_off_white);
            torchMenu.setVisible(true);
        } else {
            torchMenu.setVisible(false);
        }
        return true;
    }

    /**
     * Home hangs up like Back; camera items send commands and wait for the camera's reply.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same ending as Back: try an ad, disconnect, and finish directly only when no ad was
        // shown.
        if (item.getItemId() == android.R.id.home) {
            Log2.rootTree.d("Menu back pressed");
            final boolean tryShowResult = tryShowAds();
            disconnect();
            if (!tryShowResult) {
                finishAndClose();
            }
            return true;
        }
        // After disconnect the items are consumed without effect.
        if (peerConnectionClient == null) return true;
        String cmdJson = null;
        // All three camera items are disabled until the reply arrives or the chooser is cancelled.
        if (item.getItemId() == ViewIds.rtccall_switch_cam ||
                item.getItemId() == ViewIds.rtccall_torch ||
                item.getItemId() == ViewIds.rtccall_night_vision) {
            disableMenuItems();
            if (item.getItemId() == ViewIds.rtccall_torch && cameraStateValues != null) {
                final JSONObject jsonData = new JSONObject();
                // Sends the opposite of the last reported torch state; the UI changes only when
                // the camera confirms it.
                CameraUtils.jsonPut(jsonData, "torchOn", !(cameraStateValues.torchOn));
                //no changes of content on UI here, activity is waiting while the cameraStateValues returned using event onDataChannelString
                cmdJson = jsonData.toString();
            } else if (item.getItemId() == ViewIds.rtccall_night_vision && cameraStateValues != null) {
                // The camera toggles night vision itself and reports the new state in a
                // nightVision field.
                cmdJson = "{nightVision:\"toggle\"}";
            } else if (item.getItemId() == ViewIds.rtccall_switch_cam) {
                // With more than two cameras and app code 139 or above a chooser dialog opens; its
                // answer arrives in onDialogListChooseSingleAction.
                if (cameraAppCode >= 139 && camerasCount > 2) {
                    final CameraUtils.CameraSwitchOptions csOptions = new CameraUtils.CameraSwitchOptions(this, camerasFacings);
                    BasicListDialog.newInstance(
                            69,
                            getString(StringResources.pref_cam_no_dialog),
                            csOptions.sortedEntries,
                            csOptions.getIndexOfCameraNo(cameraNo)
                    ).show(getSupportFragmentManager(), "MON_DIALOG_CHANGE_CAMERA");
                } else {
                    // Otherwise the camera cycles to the next one; camera state is cleared so
                    // touch and menu wait for the new cameraStarted message.
                    cmdJson = "{switchCamera:\"next\"}";
                    cameraStateValues = null;
                }
            }
            // Nothing is sent when the chooser dialog was opened or when camera state was missing
            // for torch or night vision.
            if (cmdJson != null) peerConnectionClient.sendOverDataChannel(cmdJson);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * On first use the intercom warning dialog is shown and the intercom is not started; after OK
     * the next start goes straight to the else branch.
     */
    @Override
    public void onIntercomStart() {
        // Suppressed for this session by an earlier OK, or permanently by the checkbox saved in
        // the preferences file named by the user id.
        if (! intercomNoWarnAgain && !getSharedPreferences(gNotifier.getUserId(), Context.MODE_PRIVATE)
                .getBoolean("intercomNoWarnAgain", false)) {
            final CheckBoxDialogFragment dialog = CheckBoxDialogFragment.newInstance(
                    48,
                    getString(StringResources.mon_rtc_dialog_intercom_title),
                    getString(StringResources.mon_rtc_dialog_intercom_text),
                    getString(StringResources.dont_show_again),
                    false,
                    getString(StringResources.ok),
                    getString(StringResources.cancel),
                    null
            );
            dialog.show(getSupportFragmentManager(), "MON_PREFERENCE_INTERCOM_WARNING");
        } else {
            // Local audio is enabled before the camera is told to play it, and the microphone icon
            // stays until onIntercomStop.
            if (peerConnectionClient != null) {
                // Enable audio
                peerConnectionClient.setAudioEnabled(true);
                // Send intercom message
                peerConnectionClient.sendOverDataChannel("{intercom:\"true\"}");
            }
            infoZoom.removeCallbacks(hideZoomInfo);
            infoZoom.setVisibility(View.INVISIBLE);
            infoImage.removeCallbacks(hideInfoImage);
            infoImage.setImageResource(DrawableIds.ic_mic);
            infoImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverses onIntercomStart: the icon hides, local audio is disabled and the camera is told to
     * stop.
     */
    @Override
    public void onIntercomStop() {
        infoImage.setVisibility(View.INVISIBLE);
        if (peerConnectionClient != null) {
            // Disable audio
            peerConnectionClient.setAudioEnabled(false);
            // Send intercom message
            peerConnectionClient.sendOverDataChannel("{intercom:\"false\"}");
        }
    }

    /**
     * Code 69 is the camera chooser opened from the menu.
     */
    @Override
    public void onDialogListChooseSingleAction(int dialogCode, int result, int selection) {
        String cmdJson;
        switch (dialogCode) {
            case 69: // change camera dialog
                // A non-zero result sends the chosen camera; a zero result re-enables the menu
                // items disabled when the chooser opened.
                if (result != 0) {
                    final String[] sortedValues = new CameraUtils.CameraSwitchOptions(this, camerasFacings).sortedValues;
                    // The value list is rebuilt from camerasFacings with the same options class as
                    // the dialog, so the selection index matches; an out-of-range index sends
                    // nothing.
                    if (selection < sortedValues.length) {
                        // The camera number is parsed from the sorted value string; camera state
                        // is cleared until the camera reports it again.
                        cmdJson = "{switchCamera:\"" + Integer.parseInt(sortedValues[selection]) + "\"}";
                        cameraStateValues = null;
                        peerConnectionClient.sendOverDataChannel(cmdJson);
                    }
                    DialogFragment dialog = (DialogFragment)getSupportFragmentManager().findFragmentByTag("MON_DIALOG_CHANGE_CAMERA");
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }  else {
                    enableMenuItems();
                }
                break;
        }
    }

    // The list dialog (camera choice) reports through onDialogListChooseSingleAction only.
    @Override
    public void onBasicListDialogAction(int dialogCode, int selectedItem, int selectedKey, String itemValue) {
    }

    @Override
    public void onDialogOkResult(int requestCode) {
    }

    @Override
    public void onDialogOkCancelResult(int dialogId, int which) {
    }

    /**
     * Code 48 is the intercom warning; only OK has an effect.
     */
    @Override
    public void onDialogWithCheckboxResult(int dialogCode, int result, boolean checkboxChecked) {
        switch (dialogCode) {
            case 48: // intercom warning dialog
                if (result == Activity.RESULT_OK) {
                    intercomNoWarnAgain = true;
                    // A ticked checkbox also stores the suppression per user, so later sessions
                    // skip the warning too.
                    if (checkboxChecked) {
                        getSharedPreferences(gNotifier.getUserId(), Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean("intercomNoWarnAgain", true)
                                .apply();
                    }
                }
                break;
        }

    }

    /**
     * Every key is checked on its own, so one message can carry statistics, camera state and zoom
     * updates together. HUD values are set directly, while menu changes are posted to the UI
     * thread.
     */
    @Override
    public void onDataChannelString(String msg) {
        // Any JSON error, including a cameraStarted object without torchSupported, drops the rest
        // of the message with only a log line.
        try {
            final JSONObject json = new JSONObject(msg);
            boolean changed = false;
            // Bitrate and limitation flags measured by the camera go to the HUD.
            if (json.has("googTransmitBitrate")) {
                hudFragment.setCameraBitrate(json.getInt("googTransmitBitrate"));
            }
            if (json.has("googCpuLimitedResolution")) {
                hudFragment.setCpuLimitedResolution(json.getBoolean("googCpuLimitedResolution"));
            }
            if (json.has("googBandwidthLimitedResolution")) {
                hudFragment.setBandwidthLimitedResolution(json.getBoolean("googBandwidthLimitedResolution"));
            }
            // cameraStarted, sent when a camera starts or after a switch, replaces the whole
            // camera state.
            if (json.has("cameraStarted")) {
                final JSONObject camInfo = json.getJSONObject("cameraStarted");
                final boolean torchSupported = camInfo.getBoolean("torchSupported");
                // Without zoomMax the camera counts as 100, which yields the single step 100.
                final int zoomMax = camInfo.optInt("zoomMax", 100);
                final JSONArray zoomValuesJson = camInfo.optJSONArray("zoomValues");
                final ArrayList<Integer> zoomValues = new ArrayList<>();
                if (zoomValuesJson != null) {
                    for (int i = 0; i < zoomValuesJson.length(); i++) {
                        zoomValues.add(zoomValuesJson.getInt(i));
                    }
                } else {
                    // Without an explicit list, steps go from 100 to zoomMax in 5s; zoomMax 200
                    // gives 21 steps from 100 to 200, and anything below 100 gives just 100.
                    if (zoomMax >= 100) {
                        for (int i = 100; i <= zoomMax; i+=5) zoomValues.add(i);
                    } else {
                        zoomValues.add(100);
                    }
                }
                // Keeps the previous camera number when the message does not include one.
                this.cameraNo  = camInfo.optInt("cameraNo", this.cameraNo);
                final String cameraName = camInfo.optString("cameraName", Integer.toString(camInfo.optInt("cameraNo", 0)));
                // Night vision counts as supported unless the camera explicitly says otherwise;
                // free zoom counts as off unless it says it is on.
                final boolean nightVisionSupported = !camInfo.has("nightVisionSupported") || camInfo.getBoolean("nightVisionSupported");
                final boolean freeZoom = camInfo.has("freeZoom") && camInfo.getBoolean("freeZoom");
                //pick initial values
                final boolean torchOn = false;
                // A fresh camera starts unzoomed and centred with the torch off.
                final int zoomValue =  100;
                final float zoomX =  50f;
                final float zoomY =  50f;
                // The default zoom is the largest step, since the list is sorted ascending.
                final int defaultZoomValue =  zoomValues.get(zoomValues.size() - 1); //pick the latest available zoom
                // Setting the state and flagging a change lets the menu show camera items and
                // re-enables them after a switch.
                cameraStateValues = new CameraVideoCapturer.StartupValues(
                        cameraName,
                        torchSupported,
                        zoomValues,
                        torchOn, zoomValue, nightVisionSupported, freeZoom, zoomX, zoomY, defaultZoomValue
                );
                changed = true;
            }
            // Confirmation of a torch command; ignored while no camera state exists.
            if (json.has("torchOn")) {
                if (cameraStateValues != null) {
                    cameraStateValues.torchOn = json.getBoolean("torchOn");
                    changed = true;
                }
            }
            // Zoom updates only change the stored state, with no menu refresh; pinch and drag read
            // them on their next event.
            if (json.has("zoomValue")) {
                if (cameraStateValues != null) {
                    final int zoomValue = json.getInt("zoomValue");
                    Log2.rootTree.d("+++ zoom value has changed to %s", zoomValue);
                    cameraStateValues.zoomValue = zoomValue;
                }
            }
            // Either coordinate may arrive alone; only those present are updated.
            if (json.has("zoomX") || json.has("zoomY")) {
                if (cameraStateValues != null) {
                    if (json.has("zoomX")) {
                        final float zoomX = (float) json.getDouble("zoomX");
                        Log2.rootTree.d("+++ zoom X position has changed to %s", zoomX);
                        cameraStateValues.zoomX = zoomX;
                    }
                    if (json.has("zoomY")) {
                        final float zoomY = (float) json.getDouble("zoomY");
                        Log2.rootTree.d("+++ zoom Y position has changed to %s", zoomY);
                        cameraStateValues.zoomY = zoomY;
                    }
                }
            }
            // Stored even without camera state, so the icon is right once the menu shows.
            if (json.has("nightVision")) {
                nightVision = json.getBoolean("nightVision");
                changed = true;
            }

            // Re-enables the camera items disabled when the command was sent and rebuilds the
            // menu.
            if (changed) {
                runOnUiThread(() -> {
                    enableMenuItems();
                    invalidateOptionsMenu();
                });
            }
        } catch (JSONException e) {
            // Invalid JSON or a missing required field is only logged; the camera items stay
            // disabled until a later message sets changed.
            Log2.rootTree.d("Error parsing data channel data");
        }
    }

    @Override
    public void onDataChannelStateChange(DataChannel.State state) {
        Log2.rootTree.d("New data channel state: %s", state.toString());
    }

    @Override
    public void onDataChannelBinary(ByteBuffer byteBuffer) {
        //nothing
    }

    @Override
    public void onRtcHeartBeat() {
        //nothing
    }

    // Accessors for StartCallRunnable and RecordEventHandler.
    static AppRtcClient getAppRtcClient(MonRtcCallActivity activity) {
        // Static helpers let the encoder event and offer-sending classes outside this one read and
        // drive private state without making it public.
        return activity.appRtcClient;
    }

    static void invokeLogAndToast(MonRtcCallActivity activity, String msg) {
        activity.logAndToast(msg);
    }

    static StartMethod getStartMethod(MonRtcCallActivity activity) {
        return activity.startMethod;
    }

    static RoomSessionInfo getRoomConnectionParameters(MonRtcCallActivity activity) {
        return activity.roomConnectionParameters;
    }

    static AppSettings getNotifier(MonRtcCallActivity activity) {
        return activity.gNotifier;
    }

    static void invokeDisconnectWithError(MonRtcCallActivity activity, String errorMessage) {
        activity.disconnectWithErrorMessage(errorMessage);
    }

    static void invokeSetStartProgress(MonRtcCallActivity activity, int addedValue) {
        activity.setStartProgress(addedValue);
    }

    static CallFragment getCallFragment(MonRtcCallActivity activity) {
        return activity.callFragment;
    }

    /**
     * Video duration limit in minutes, depending on the account type
     */
    private int getVideoDurationLimitMinutes() {
        // The same limit sets both the first warning and each extension; it depends only on
        // whether the account is paid.
        return gNotifier.isPaidAccount() ?
                AppConfig.getInstance().WEBRTC_NOADS1Y01_MAX_DURATION_MINUTES() : AppConfig.getInstance().WEBRTC_DEFAULT_MAX_DURATION_MINUTES();
    }

}
