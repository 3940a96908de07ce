/*
 * Runs a demo monitoring call in which an in-process CameraSimulator, not a network peer, produces
 * the remote camera's frames, statistics and JSON state messages. onCreate reads the intent
 * extras, swaps the video renderer for an ImageView and adds the call and HUD fragments. startCall
 * then steps through a timed start sequence on timerHandler that fills the progress bar and ends
 * in callConnected, which starts the simulator. Menu items, the camera list dialog, pinch, drag
 * and double tap become JSON commands for the simulator. Its answers come back through
 * onDataChannelString into cameraStateValues, the shared state that gates the menu and the
 * gestures. disconnect cancels the timers and stops the simulator and the audio manager, and
 * finishAndClose returns the call result to the caller.
 */
package cz.renrotix.securitycamera.webrtc;

import unnamed.LayoutRes;
import cz.renrotix.securitycamera.R;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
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
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.MaterialToolbar;

import cz.renrotix.securitycamera.common.SCException;
import cz.renrotix.securitycamera.utils.WaveFormView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.audio.JavaAudioDeviceModule;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import unnamed.AppConfig;
import unnamed.CallControlsListener;
import unnamed.DialogHost;
import unnamed.CameraUtils;
import unnamed.BasicListDialog;
import unnamed.CompatUtils;
import androidx.core.content.ContextCompat;
import unnamed.DemoCameraSettings;
import unnamed.DeviceInfo;
import unnamed.DrawableIds;
import unnamed.EncoderEventListener;
import unnamed.ImageProcessor;
import androidx.core.view.ViewCompat;
import androidx.core.graphics.Insets;
import unnamed.LiveFeedUtils;
import unnamed.LocalizedActivity;
import unnamed.Log2;
import androidx.core.math.MathUtils;
import unnamed.ResourceIds3;
import unnamed.RoomSessionInfo;
import unnamed.RtcHudFragment;
import unnamed.SimulatorEvents;
import unnamed.StringResources;
import unnamed.TipButtonsListener;
import unnamed.HelpTipsManager;
import unnamed.ViewIds;

public class MonRtcDemoActivity extends LocalizedActivity implements CallControlsListener, DialogHost, TipButtonsListener {
  public static final String EXTRA_CAMERAS_FACINGS = "cz.renrotix.securitycamera.CAMERAS_FACINGS";
  public static final String EXTRA_VIDEO_WIDTH = "cz.renrotix.securitycamera.VIDEO_WIDTH";
  public static final String EXTRA_VIDEO_HEIGHT = "cz.renrotix.securitycamera.VIDEO_HEIGHT";
  public static final String EXTRA_LIVE_FEED_OPTIONS = "cz.renrotix.securitycamera.LIVE_FEED_OPTIONS";
  public static final String EXTRA_HD_TIME_LIMIT = "cz.renrotix.securitycamera.EXTRA_HD_TIME_LIMIT";
  /**
   * Progress-bar steps of the simulated start: startCall adds 13, onOfferSent 38, onAnswerReceived
   * 37 and callConnected 12, which sums to 100, the bar maximum set in onCreate; setStartProgress
   * also caps at the maximum, so changing the steps cannot push the bar past it.
   */
  private static final int START_SEQ_CONNECTED = 12;
  private static final int START_SEQ_ROOM_CONNECTED = 13;
  private static final int START_SEQ_ANSWER = 37;
  private static final int START_SEQ_OFFER_SENT = 38;
  /**
   * Message codes for timerHandler: startTimerJobs sends TIMER_SESSION_TIMEOUT when the warning
   * period before the duration limit begins, and TIMER_SNACK_TICK drives the once-per-second
   * countdown that follows.
   */
  static final int TIMER_SESSION_TIMEOUT = 2;
  static final int TIMER_SNACK_TICK = 3;
  /**
   * Gesture state shared by TouchZoomListener and ZoomScaleListener: DRAG is entered on the first
   * ACTION_MOVE, ZOOM when a pinch begins, and both go back to NONE on ACTION_UP; while ZOOM is
   * set, finger moves are not treated as drags.
   */
  public enum TouchState{
    NONE, DRAG, ZOOM
  }

  /**
   * Shared application settings: its rtcDataIn buffer is cleared under a lock in onCreate, and it
   * supplies the user id for the stored PiP flag and the paid-account check for the duration
   * limit.
   */
  private cz.renrotix.securitycamera.common.AppSettings gNotifier;
  private Handler timerHandler;
  private Snackbar timeoutSnackbar;
  /**
   * Seconds left in the end-of-session countdown; set when the warning starts and decremented on
   * each tick until it reaches zero and the call is closed.
   */
  private int timeoutCounter;
  /**
   * Non-null only while a help tip is on screen; while it is set, the back press closes the tip
   * instead of ending the call.
   */
  private HelpTipsManager tips2;
  /**
   * onResume and onPause read this without a null check, while onUserLeaveHint checks for null
   * before using it.
   */
  private PipController pip;

  private RoomSessionInfo roomConnectionParameters;
  private boolean nightVision;
  private boolean cameraMute;
  private int[] camerasFacings;
  private int camerasCount;
  // default camera is row 0 in cameras array
  private int cameraNo = 0;
  /**
   * Set by callConnected; until then taps and inset changes do not toggle the controls, and
   * finishAndClose returns RESULT_CANCELED.
   */
  private boolean iceConnected;
  private boolean audioCallEnabled;
  private boolean videoCallEnabled;
  private boolean isError;
  /**
   * Created in startCall and released in disconnect; onToggleMute does nothing while it is null.
   */
  private cz.renrotix.securitycamera.webrtc.AudioDeviceManager audioManager = null;
  private WaveFormView waveFormView;
  private RelativeLayout parentLayout;
  private TextView infoZoom;
  private ImageView infoImage;
  private ImageView fullscreenImage;
  private CallFragment callFragment;
  private RtcHudFragment hudFragment;
  private LinearLayout startBox;
  private ProgressBar startProgress;

  /**
   * Starts true; updateCallControlFragmentVisibility(boolean) compares against it so a repeated
   * request for the same visibility does no UI work.
   */
  private boolean callControlFragmentVisible = true;
  private long callStartedTimeMs = 0;
  private long callConnectedTimeMs = 0;
  /**
   * Remote app code from the intent; a value of 139 or higher enables the camera list dialog for
   * more than two cameras and shows night vision without capture-to-texture.
   */
  private int cameraAppCode;
  /**
   * Remote camera state, built from the last cameraStarted message and then patched by torchOn,
   * zoomValue, zoomX and zoomY messages. It is null until the first cameraStarted and again after
   * a switch-camera command; while it is null the camera menu items stay hidden and touch gestures
   * are ignored.
   */
  private CameraVideoCapturer.StartupValues cameraStateValues = null;
  /**
   * Time of the last "free zoom not supported" toast, used to show it at most once every 3 seconds
   * while the user keeps dragging.
   */
  private long toastShown;
  private TouchState touchState = TouchState.NONE;
  private CameraSimulator cameraSimulator;
  private ScaleGestureDetector mScaleDetector;
  private GestureDetector mGestureDetector;
  private boolean wasHudVisibleBeforePiP = false;
  /**
   * Width-to-height ratio of the remote sensor, 4:3 by default and replaced by the sensorRatio
   * field of each cameraStarted message; getScreenImageSizeBySensor sizes the area that zoom
   * percentages refer to from it.
   */
  private float sensorRatio = 1.33333f;
  private final EncoderEventListener avcEncoderEvents = new DemoRecordEventHandler(this);
  /**
   * The process-wide default handler that was in place before onCreate installed
   * rtcUncaughtHandler; the wrapper calls it after logging, and onDestroy puts it back.
   */
  private Thread.UncaughtExceptionHandler previousUncaughtHandler;
  private Thread.UncaughtExceptionHandler rtcUncaughtHandler;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Lets the window draw behind the system bars; the inset listener installed below pads the
    // toolbar at the top and the controls container at the bottom so both stay clear of the bars
    // and the display cutout.
    EdgeToEdge.enable(this);
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    // The remote id extra is required to build RoomSessionInfo. When the activity is created
    // without it, the stored PiP flag is reset to false and the activity finishes before any
    // handler, view or fragment is set up.
    if (!intent.hasExtra("cz.renrotix.securitycamera.rtcRemoteId")) {
      Log2.rootTree.e("Requesting create activity without intent data, probably due to PiP mode");
      DeviceInfo.storeIsMonRtcCallInPiP(this, false);
      finish();
      return;
    }

    // log uncaught exceptions of the RTC call, then pass them on to the earlier handler
    previousUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
    // Copied into a final local so the lambda calls the handler that was current at this moment,
    // whatever later happens to the field.
    final Thread.UncaughtExceptionHandler previous = previousUncaughtHandler;
    rtcUncaughtHandler = (t, e) -> {
      handleUncaughtException(t, e);
      if (previous != null) previous.uncaughtException(t, e);
    };
    Thread.setDefaultUncaughtExceptionHandler(rtcUncaughtHandler);

    setContentView(LayoutRes.activity_rtc_call);

    final MaterialToolbar toolbar = (MaterialToolbar) findViewById(ViewIds.rtccall_toolbar);
    final View controlsLayout = findViewById(ViewIds.rtccall_controls_container);
    // Left and right insets go to both the toolbar and the controls so landscape cutouts are
    // avoided on both. Returning CONSUMED stops the insets from being passed further down the
    // toolbar.
    ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
      Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      toolbar.setPadding(barInsets.left, barInsets.top, barInsets.right, 0);
      controlsLayout.setPadding(barInsets.left, 0, barInsets.right, barInsets.bottom);
      return WindowInsetsCompat.CONSUMED;
    });
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    CameraUtils.setSystemBarsLightText(getWindow(), true);
    CameraUtils.setSystemBarsTranslucent(getWindow(), true);

    // Disable sleep mode
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Get UI components
    parentLayout = findViewById(ViewIds.activity_mon_rtc_call);
    // The simulator delivers Bitmaps, so the layout's video renderer is removed and an ImageView
    // takes its place; added at index 0, it is drawn beneath every other child of the parent
    // layout.
    SurfaceViewRenderer view = findViewById(ViewIds.fullscreen_video_view);
    if (view != null) parentLayout.removeView(view);

    fullscreenImage = new ImageView(this);
    RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    parentLayout.addView(fullscreenImage, 0, lparam);

    callFragment = new CallFragment();
    hudFragment = new RtcHudFragment();
    waveFormView = findViewById(ViewIds.rtccall_waveform);
    infoImage = findViewById(ViewIds.rtccall_info_img);
    infoImage.setVisibility(View.INVISIBLE);
    infoZoom = findViewById(ViewIds.rtccall_info_zoom);
    infoZoom.setVisibility(View.INVISIBLE);
    startBox = findViewById(ViewIds.rtccall_start_box);
    startBox.setVisibility(View.VISIBLE);
    startProgress = startBox.findViewById(ViewIds.rtccall_start_progress);
    startProgress.setMax(100);
    startProgress.setProgress(0);
    iceConnected = false;

    // Get Intent parameters.
    String liveFeedOptions = intent.getStringExtra(EXTRA_LIVE_FEED_OPTIONS);
    // A missing or empty live feed option falls back to "AHD", and LiveFeedUtils derives the
    // audio, video and HD flags from that string.
    if (liveFeedOptions == null || liveFeedOptions.isEmpty()) {
      liveFeedOptions = "AHD";
    }
    audioCallEnabled = LiveFeedUtils.isLiveFeedAudio(liveFeedOptions);
    videoCallEnabled = LiveFeedUtils.isLiveFeedVideo(liveFeedOptions);
    boolean hdTimeLimitReached = intent.getBooleanExtra(EXTRA_HD_TIME_LIMIT, false);
    String videoMode;
    // HD is chosen only when the options ask for HD video and the caller has not flagged the HD
    // time limit as reached; otherwise SD is used. The choice goes into RoomSessionInfo, while the
    // simulator takes its image size from its own settings.
    if (LiveFeedUtils.isLiveFeedHdVideo(liveFeedOptions) && !hdTimeLimitReached) {
      videoMode = "HD";
    } else {
      videoMode = "SD";
    }
    fullscreenImage.setVisibility(videoCallEnabled?View.VISIBLE:View.GONE);
    waveFormView.setVisibility(View.GONE);
    if (videoCallEnabled) {
      fullscreenImage.setOnTouchListener(new TouchZoomListener());
    }
    final DemoCameraSettings cameraDemoData;
    // On Android 13 and later CompatUtils supplies the camera data; earlier versions read the
    // Parcelable extra directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      cameraDemoData = (DemoCameraSettings) CompatUtils.getCameraData(intent);
    } else {
      cameraDemoData = intent.getParcelableExtra("cz.renrotix.securitycamera.cameraData");
    }
    // The simulator reports back through cameraSimulatorEvents, a field that is already
    // initialized at this point. It is not started until callConnected.
    cameraSimulator = new CameraSimulator(this, cameraDemoData, cameraSimulatorEvents);
    pip = new PipController();
    // The PiP source view is the image for video calls and the waveform for audio-only calls.
    // Audio-only calls also get a fixed 4:3 PiP ratio and no seamless resize.
    if (videoCallEnabled) {
      pip.setOnLayoutChangeListener(this, fullscreenImage, true);
    } else {
      pip.setOnLayoutChangeListener(this, waveFormView, false);
    }
    // The gesture detectors exist only for video calls; TouchZoomListener, which feeds them, is
    // attached under the same condition, and its onTouch also returns early when video is off.
    if (videoCallEnabled) {
      mScaleDetector = new ScaleGestureDetector(this, new ZoomScaleListener());
      mGestureDetector = new GestureDetector(this, new GestureListener());
    }
    touchState = TouchState.NONE;

    gNotifier = cz.renrotix.securitycamera.common.AppSettings.getInstance(this);
    cameraMute = false;
    // Create connection parameters.
    Log2.rootTree.d("Starting call activity for %s video level", videoMode);
    cameraAppCode = intent.getIntExtra("cz.renrotix.securitycamera.rtcRemoteAppCode", 0);
    // Random number in 0..999999, passed to RoomSessionInfo next to the remote id.
    final String rnd =
            Integer.toString((int)(Math.random() * 1000 * 1000)); // used to make roomId unique in case deviceId is not unique
    final String remoteId = intent.getStringExtra("cz.renrotix.securitycamera.rtcRemoteId");
    roomConnectionParameters =
        new RoomSessionInfo(remoteId, rnd, videoMode, cameraAppCode, false);
    int videoWidth = intent.getIntExtra(EXTRA_VIDEO_WIDTH, 0);
    int videoHeight = intent.getIntExtra(EXTRA_VIDEO_HEIGHT, 0);
    this.camerasFacings = intent.getIntArrayExtra(EXTRA_CAMERAS_FACINGS);
    // Without the camera facings the activity finishes here. The uncaught-exception handler is
    // already installed at this point and is restored in onDestroy.
    if (camerasFacings == null) {
      // camerasFacings is mandatory extra
      finish();
      return;
    }
    // No need to get cameras, because this activity just displays remote camera
    this.camerasCount = camerasFacings.length;
    this.cameraNo = intent.getIntExtra("cameraNo", 0);

    // Handler(Callback) binds to the looper of the thread running onCreate, the UI thread. Every
    // step of the simulated start and the session timer is posted to it, so disconnect can cancel
    // them all with a single removeCallbacksAndMessages call.
    timerHandler = new Handler(timerCallback);
    synchronized (gNotifier.rtcDataIn) {
      gNotifier.rtcDataIn.clear();
    }
    // The microphone state is kept per remote camera in its own preferences file. A missing value
    // counts as microphone on, so cameraMute starts false; disconnect writes the value back.
    SharedPreferences sharedPreferences = getSharedPreferences(CameraUtils.getCamStatePrefsName(remoteId), Context.MODE_PRIVATE);
    cameraMute = ! sharedPreferences.getBoolean("rtcMicEnabled", true);

    // Create CallFragment and pass parameters
    callFragment.setArguments(intent.getExtras());
    hudFragment.setArguments(intent.getExtras());

    // Both fragments are added in one transaction. commit is asynchronous, so callFragment.isAdded
    // can still be false right after onCreate, and the visibility toggles check it.
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.add(ViewIds.rtccall_controls_container, callFragment);
    ft.add(ViewIds.rtccall_hud_container, hudFragment);
    ft.commit();
    // Back first dismisses an open help tip; only when no tip is shown does it end the call and
    // return the result.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
          @Override
          public void handleOnBackPressed() {
            Log2.rootTree.d("Button back pressed");
            if (tips2 != null) {
              closeTip();
              return;
            }
            disconnect();
            finishAndClose();
          }
        }
    );

    // Starts the timed start sequence; the simulator itself starts only when it reaches
    // callConnected.
    startCall();
  }

  // camera action bar
  MenuItem switchMenu, nightVisionMenu, torchMenu;

  /**
   * Keeps references to the three camera items so onPrepareOptionsMenu can show or hide them and
   * disableMenuItems and enableMenuItems can grey them out. Those methods use the fields without
   * null checks, so they depend on this menu having been created.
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
   * Clearing tips2 lets the back button end the call again.
   */
  private void closeTip() {
    if (tips2 != null) {
      tips2.close(this);
      tips2 = null;
    }
  }

  @Override
  public void onTipNextClick() {
    if (tips2 != null) {
      tips2.showNext(this);
    }
  }

  @Override
  public void onTipPrevClick() {
    if (tips2 != null) {
      tips2.showPrev(this);
    }
  }

  /**
   * The confirmation is stored before closing; callConnected checks isTipConfirmed for tip 5
   * before it schedules that tip again.
   */
  @Override
  public void onTipDoneClick() {
    if (tips2 != null) {
      tips2.storeConfirmed(this);
      closeTip();
    }
  }

  // Activity interfaces
  @Override
  public void onStop() {
    // The call ends whenever the activity stops. Back, hang-up and the timeout call disconnect
    // before finishing, and onStop then calls it again; its null checks let it run more than once.
    super.onStop();
    Log2.rootTree.d("Activity stopped");
    disconnect();
  }

  @Override
  public void onStart() {
    super.onStart();
    Log2.rootTree.d("Activity started");
  }

  @Override
  public void onPause() {
    super.onPause();
    View decorView = getWindow().getDecorView(); // get the DecorView
    // The listener registered in onResume is removed so inset or system UI changes while paused do
    // not toggle the call controls. Android 11 and later use the insets listener, and earlier
    // versions use the system UI visibility listener.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      decorView.setOnApplyWindowInsetsListener(null);
    } else {
      decorView.setOnSystemUiVisibilityChangeListener(null); // unregister listener
    }
    Log2.rootTree.d("Activity paused, is in PiP: %s", pip.isInPiPMode());
  }

  /**
   * Pre-Android 11 path: the controls are shown while the HIDE_NAVIGATION flag is clear and hidden
   * otherwise, but only once the call is connected and the call fragment is attached.
   */
  private void applySystemUiVisibility(int flags) {
    if (iceConnected && callFragment.isAdded()) {
      updateCallControlFragmentVisibility((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    View decorView = getWindow().getDecorView(); // get the DecorView
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      decorView.setOnApplyWindowInsetsListener( (v, insets) -> applyWindowInsetsNow(v, insets));
    } else {
      // register a listener for system UI visibility changes, which will hide/show the action bar when the system navigation gets hidden/shown
      decorView.setOnSystemUiVisibilityChangeListener(this::applySystemUiVisibility);
    }
    Log2.rootTree.d("Activity resumed, is in PiP: %s", pip.isInPiPMode());
  }

  /**
   * Lets the decor view apply the insets normally first, then mirrors the visibility of the status
   * and navigation bars onto the call controls; the view's own result is returned unchanged.
   */
  private WindowInsets applyWindowInsetsNow(View v, WindowInsets insets)  {
    WindowInsets ret = v.onApplyWindowInsets(insets);
    if (iceConnected && callFragment.isAdded()) {
      boolean showNavigation =
              ret.isVisible(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
      updateCallControlFragmentVisibility(showNavigation);
    }
    return ret;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Toolbar up arrow: ends the call the same way as the back button, but without checking for an
    // open tip.
    if (id == android.R.id.home) {
      // comes from toolbar back button press
      Log2.rootTree.d("Menu back pressed");
      disconnect();
      finishAndClose();
      return true;
    } else if (id == ViewIds.rtccall_switch_cam || id == ViewIds.rtccall_torch || id == ViewIds.rtccall_night_vision) {
      // All three items are greyed out until the simulator answers. onDataChannelString re-enables
      // them when a torchOn, nightVision or cameraStarted message arrives, and a cancelled camera
      // dialog re-enables them directly.
      disableMenuItems();
      String command = null;
      // The torch command asks for the opposite of the last reported torch state. The night vision
      // command sends a fixed toggle, and the simulator inverts its own stored state.
      if (id == ViewIds.rtccall_torch && cameraStateValues != null) {
        JSONObject json = new JSONObject();
        CameraUtils.jsonPut(json, "torchOn", !cameraStateValues.torchOn);
        command = json.toString();
      } else if (id == ViewIds.rtccall_night_vision && cameraStateValues != null) {
        command = "{nightVision:\"toggle\"}";
      } else if (id== ViewIds.rtccall_switch_cam) {
        // With app code 139 or higher and more than two cameras, a list dialog lets the user pick
        // a camera, and the command is sent from onDialogListChooseSingleAction. Otherwise the
        // next camera is requested directly. Clearing cameraStateValues hides the camera items and
        // stops gestures until the new cameraStarted state arrives.
        if (cameraAppCode >= 139 && camerasCount > 2) {
          CameraUtils.CameraSwitchOptions options = new CameraUtils.CameraSwitchOptions(this, camerasFacings);
          FragmentManager fragmentManager = getSupportFragmentManager();

          String title = getString(StringResources.pref_cam_no_dialog);
          BasicListDialog.newInstance(69, title, options.sortedEntries, options.getIndexOfCameraNo(cameraNo))
                  .show(fragmentManager, "MON_DIALOG_CHANGE_CAMERA");
        } else {
          cameraStateValues = null;
          // {switchCamera:"next"} keyword selects the next available camera
          command = "{switchCamera:\"next\"}";
        }
      }
      // Commands are posted to the simulator's handler with a 600 ms delay; CameraSimulator.finish
      // removes any that are still pending.
      if (command != null) {
        cameraSimulator.sendCommandDelayed(command, 600);
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
    Log2.rootTree.d("+++ onPictureInPictureModeChanged, is in Pip: %s", isInPictureInPictureMode);
    // PiP exists only from Android 8.0, so the whole handler is skipped below it. Entering PiP
    // stores the flag for the user, hides the call controls and hides the HUD info box,
    // remembering whether it was open. Leaving PiP shows the controls again and reopens the info
    // box only if it was open before.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
      DeviceInfo.storeIsMonRtcCallInPiP(this, gNotifier.getUserId(), isInPictureInPictureMode);
      updateCallControlFragmentVisibility(! isInPictureInPictureMode);
      if (hudFragment != null) {
        if (isInPictureInPictureMode) {
          wasHudVisibleBeforePiP = hudFragment.isInfoBoxVisible();
          hudFragment.setInfoBoxVisibile(false);
        } else if (wasHudVisibleBeforePiP) {
          hudFragment.setInfoBoxVisibile(true);
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // The start box is hidden by callConnected and shown again by disconnect, so its visibility
    // serves as the connected flag for the menu.
    boolean isConnected = startBox.getVisibility() == View.GONE;
    // Switching needs a known camera state, more than one camera and video. Night vision also
    // needs capture-to-texture or app code 139 or higher, and the torch needs torch support. The
    // icons follow the night vision flag and the reported torch state.
    switchMenu.setVisible(isConnected && cameraStateValues != null && camerasCount > 1 && videoCallEnabled);
    if (isConnected
            &&  cameraStateValues != null
            && (cameraStateValues.captureToTexture || cameraAppCode >= 139)
            && videoCallEnabled) {
      nightVisionMenu.setIcon(nightVision ? DrawableIds.ic_night_vision_on_white : DrawableIds.ic_night_vision_off_white);
      nightVisionMenu.setVisible(true);
    } else {
      nightVisionMenu.setVisible(false);
    }
    if (isConnected
            &&  cameraStateValues != null
            && cameraStateValues.torchSupported
            && videoCallEnabled) {
      torchMenu.setIcon(cameraStateValues.torchOn ? DrawableIds.ic_bulb_on_white : DrawableIds.ic_bulb_off_white);
      torchMenu.setVisible(true);
    } else {
      torchMenu.setVisible(false);
    }
    return true;
  }

  /**
   * Disabled items are tinted grey_5; enableMenuItems clears the tint list so the icons return to
   * their own colors.
   */
  private void disableMenuItems() {
    switchMenu.setEnabled(false);
    nightVisionMenu.setEnabled(false);
    torchMenu.setEnabled(false);
    final int greyedOutColor = ContextCompat.getColor(this, ResourceIds3.grey_5);
    if (switchMenu.getIcon() != null) switchMenu.getIcon().setTint(greyedOutColor);
    if (nightVisionMenu.getIcon() != null) nightVisionMenu.getIcon().setTint(greyedOutColor);
    if (torchMenu.getIcon() != null) torchMenu.getIcon().setTint(greyedOutColor);
  }

  private void enableMenuItems() {
    switchMenu.setEnabled(true);
    nightVisionMenu.setEnabled(true);
    torchMenu.setEnabled(true);
    if (switchMenu.getIcon() != null) {
      switchMenu.getIcon().setTintList(null);
    }
    if (nightVisionMenu.getIcon() != null) {
      nightVisionMenu.getIcon().setTintList(null);
    }
    if (torchMenu.getIcon() != null) {
      torchMenu.getIcon().setTintList(null);
    }
  }

  @Override
  public void onDialogListChooseSingleAction(int requestCode, int which, int staticList) {
    // 69 is the request code the camera dialog was shown with. which == 0 counts as a cancel and
    // re-enables the menu. Any other value maps staticList through the sorted camera values, sends
    // that camera number and dismisses the dialog by its tag. An out-of-range staticList sends
    // nothing, but the dialog is still dismissed.
    if (requestCode == 69) {
      if (which != 0) {
        CameraUtils.CameraSwitchOptions values = new CameraUtils.CameraSwitchOptions(this, camerasFacings);
        if (staticList < values.sortedValues.length) {
          String selectedValue = values.sortedValues[staticList];
          String command = "{switchCamera:\"" + Integer.parseInt(selectedValue) + "\"}";
          cameraStateValues = null;
          cameraSimulator.sendCommandDelayed(command, 600);
        }
        // remove dialog fragment immediately
        FragmentManager fragmentManager = getSupportFragmentManager();
        DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag("MON_DIALOG_CHANGE_CAMERA");
        if (dialog != null) dialog.dismiss();
      } else {
        // dialog cancelled
        enableMenuItems();
      }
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

  // Accessors for SessionTimeoutHandler and DemoRecordEventHandler.
  static Handler getTimerHandler(MonRtcDemoActivity activity) {
    return activity.timerHandler;
  }

  static int getTimeoutCounter(MonRtcDemoActivity activity) {
    return activity.timeoutCounter;
  }

  static void setTimeoutCounter(MonRtcDemoActivity activity, int counter) {
    activity.timeoutCounter = counter;
  }

  static Snackbar getTimeoutSnackbar(MonRtcDemoActivity activity) {
    return activity.timeoutSnackbar;
  }

  static void setTimeoutSnackbar(MonRtcDemoActivity activity, Snackbar snackbar) {
    activity.timeoutSnackbar = snackbar;
  }

  static PipController getPip(MonRtcDemoActivity activity) {
    return activity.pip;
  }

  static CallFragment getCallFragment(MonRtcDemoActivity activity) {
    return activity.callFragment;
  }

  static int getVideoDurationLimitFor(MonRtcDemoActivity activity) {
    return activity.getVideoDurationLimitMinutes();
  }

  static void disconnectFor(MonRtcDemoActivity activity) {
    activity.disconnect();
  }

  static void finishAndCloseFor(MonRtcDemoActivity activity) {
    activity.finishAndClose();
  }

  @Override
  public void onDestroy() {
    // Restores the earlier handler, since the handler was set process-wide in onCreate.
    if (rtcUncaughtHandler != null && Thread.getDefaultUncaughtExceptionHandler() == rtcUncaughtHandler) {
      // The identity check leaves alone a default handler that other code installed after
      // onCreate. When onCreate returned before installing its handler, rtcUncaughtHandler is null
      // and nothing is changed.
      Thread.setDefaultUncaughtExceptionHandler(previousUncaughtHandler);
    }
    super.onDestroy();
  }

  // CallFragment.OnCallEvents interface implementation.
  @Override
  public void onCallHangUp() {
    Log2.rootTree.d("OnCallHangUp");
    disconnect();
    finishAndClose();
  }

  @Override
  public void onCaptureFormatChange(int width, int height, int framerate) {
    // this method is not used on remote devices
  }

  @Override
  public void onSwitchCamera() {
    // this button is not used on remote devices
  }

  @Override
  public void onIntercomStart() {
    // Intercom replaces any zoom label with a microphone icon and cancels the pending auto-hide,
    // so the icon stays until onIntercomStop hides it.
    infoZoom.removeCallbacks(hideZoomInfo);
    infoZoom.setVisibility(View.INVISIBLE);
    infoImage.removeCallbacks(hideInfoImage);
    infoImage.setImageResource(DrawableIds.ic_mic);
    infoImage.setVisibility(View.VISIBLE);
  }

  @Override
  public void onIntercomStop() {
    infoImage.setVisibility(View.INVISIBLE);
  }

  @Override
  public void onToggleInfo() {
    hudFragment.toggleInfoBoxVisibility();
  }

  @Override
  public void onToggleMute() {
    // There is nothing to toggle before startCall creates the audio manager or after disconnect
    // releases it.
    if(audioManager == null) {
      return;
    }
    cameraMute = !cameraMute;
    // The info icon changes only for speakerphone, wired headset and Bluetooth; for any other
    // selected device only the mute button image is updated.
    AudioDeviceManager.AudioDevice device = audioManager.getSelectedAudioDevice();
    Log2.rootTree.d("Current audio device "+device.name()+" mute: "+cameraMute);
    // Update audio device mode for the user
    if (device == AudioDeviceManager.AudioDevice.SPEAKER_PHONE) {
      showInfoAudioStatusChanged(cameraMute?DrawableIds.ic_speaker_off_svg:DrawableIds.ic_speaker_on_svg);
    } else if (device == AudioDeviceManager.AudioDevice.WIRED_HEADSET) {
      showInfoAudioStatusChanged(cameraMute?DrawableIds.ic_headset_disabled:DrawableIds.ic_headset);
    } else if (device == AudioDeviceManager.AudioDevice.BLUETOOTH) {
      showInfoAudioStatusChanged(cameraMute?DrawableIds.ic_bluetooth_audio_disabled:DrawableIds.ic_bluetooth_audio);
    }
    callFragment.setMuteButtonImg(device, cameraMute);
  }

  @Override
  public void onToggleRecording() {
    // In the demo the record button only shows a toast; nothing is recorded.
    Toast.makeText(getApplicationContext(), StringResources.mon_cam_demo_recording, Toast.LENGTH_LONG).show();
  }

  /**
   * Only logs. The call is not ended; the handler set in onCreate passes the exception on to the
   * earlier handler afterwards.
   */
  private static void handleUncaughtException(Thread t, Throwable exception) {
    Log2.rootTree.e(exception, "UnhandledExceptionHandler in RTC: %s", exception.getMessage());
  }

  /**
   * Before Android 12 this enters PiP by hand when the user navigates away. On Android 12 and
   * later the PipController call returns early, because auto-enter is set on the PiP params.
   */
  @Override
  public void onUserLeaveHint() {
    // enter PiP mode when the user leaves the activity
    if (pip != null) {
      pip.enterPictureInPictureMode(this);
    }
  }

  /**
   * Generates the data this activity consumes during the demo call. start sends a startup JSON
   * message and begins a once-per-second statistics loop, and commands are applied to the
   * DemoCameraSettings and answered as JSON. For video, frames are cropped and scaled from a demo
   * image file. All work runs on one Handler created on the constructing thread, and finish
   * removes every pending callback on it, so no image, stats or command runs afterwards.
   */
  public static class CameraSimulator {
    private final Context context;
    private final DemoCameraSettings cameraDemoData;
    private final SimulatorEvents events;
    private Bitmap baseImage;
    private float cropRatio;
    /**
     * Fixed 4:3 ratio used when clamping zoom coordinates. FPS is the rate reported in stats and
     * used in the bitrate calculation; frames are only produced on reloads and commands.
     */
    private final float SENSOR_RATIO = 1.333333f;
    private final int FPS = 20;
    private int bitrate = 0;
    /**
     * Cumulative byte count reported as bytesReceived. Each stats tick adds bitrate / 8, e.g.
     * 32000 / 8 = 4000 bytes per second for audio-only calls.
     */
    private long bytesSend = 0;
    private final Handler handler;
    private final boolean isAudio;
    private final boolean isVideo;
    private final boolean isHD;
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * Set by finish; loadBaseImage checks it before scheduling the next one-second reload.
     */
    private boolean finished;
    /**
     * A single Runnable instance lets removeCallbacks find and replace the pending reload.
     */
    private final Runnable reloadImage = this::loadBaseImage;

    private CameraSimulator(Context context, DemoCameraSettings cameraData, SimulatorEvents events) {
      this.context = context;
      this.cameraDemoData = cameraData;
      this.events = events;
      this.cropRatio = SENSOR_RATIO;
      // new Handler() binds to the looper of the constructing thread. The activity builds the
      // simulator in onCreate, so all simulator callbacks run on the UI thread.
      this.handler = new Handler();
      // The simulator takes its audio, video and HD flags from the demo camera's "lf" setting,
      // with "AHD" as the default, not from the activity's intent options.
      String liveFeed = cameraData.getSettingsString("lf", "AHD");
      isAudio = LiveFeedUtils.isLiveFeedAudio(liveFeed);
      isVideo = LiveFeedUtils.isLiveFeedVideo(liveFeed);
      isHD = LiveFeedUtils.isLiveFeedHdVideo(liveFeed);
    }

    // called from UI thread
    private void finish() {
      // Removing all callbacks and messages cancels the stats loop, the image reload and any
      // delayed commands. The base bitmap is recycled and cleared so that nothing later uses it.
      handler.removeCallbacksAndMessages(null);
      finished = true;
      if (baseImage != null) {
        baseImage.recycle();
      }
      this.baseImage = null;
    }

    private float getImageRatio() {
      return cropRatio;
    }

    /**
     * Order matters. loadStartupValues sets imageWidth, imageHeight and cropRatio, which
     * loadBaseImage needs, and the startup message reaches onDataChannelString before the first
     * stats and frame, so cameraStateValues exists when they arrive.
     */
    private void start() {
      JSONObject response = new JSONObject();
      loadStartupValues(response);
      events.onDataResponse(response.toString());
      // send statistics every second
      handler.postDelayed(this::sendStatistics, 1000);
      if (isVideo) {
        loadBaseImage();
      }
    }

    /**
     * Self-rescheduling loop: each run posts the next one a second later until finish clears the
     * handler. Video calls get frame and bitrate stats; audio-only calls get only the connection
     * byte count.
     */
    private void sendStatistics() {
      // send statistics - one second interval
      if (isVideo) {
        sendVideoStats();
      } else {
        sendAudioStats();
      }
      handler.postDelayed(this::sendStatistics, 1000);
    }

    private void sendCommandDelayed(String json, int delayMs) {
      handler.postDelayed(() -> sendCommand(json), delayMs);
    }

    /**
     * Reads the base image named by the camera settings from the demo media directory and renders
     * a frame from it. A missing file, a failed decode or any other exception goes to
     * events.onError, which in this activity ends the call.
     */
    private void loadBaseImage() {
      try {
        File imageFile = new File(CameraUtils.getDemoMediaDir(context), cameraDemoData.getDemoBaseImageName());
        if (!imageFile.exists()) {
          throw new SCException("Source demo file does not exist: " + imageFile.getAbsolutePath() );
        }
        baseImage = BitmapFactory.decodeFile(imageFile.getPath());
        refreshImage();
      } catch (Exception e) {
        // capture any simulator general error
        events.onError(e.getMessage());
      }
      // reload image every second to refresh timestamp
      if (!finished && cameraDemoData.getSettingsBoolean("wrTs")) {
        // With the "wrTs" setting on, the image is reloaded every second so the stamped time
        // advances. Removing the pending reload first keeps a single timer, because commands also
        // call this method.
        handler.removeCallbacks(reloadImage);
        handler.postDelayed(reloadImage, 1000);
      }

    }

    /**
     * Builds the startup JSON: a cameraStarted object with the camera's capabilities, plus
     * top-level torch, zoom and night vision state. For video it fixes the output size and crop
     * ratio: HD is 1280x720, ratio 1280 / 720 ≈ 1.78, and SD takes the small size from the
     * settings. The bitrate is kept for the stats and sent as googTransmitBitrate.
     */
    private void loadStartupValues(JSONObject params) {
      JSONObject cameraStarted = new JSONObject();
      CameraUtils.jsonPut(cameraStarted, "cameraNo", cameraDemoData.getCameraNo());
      CameraUtils.jsonPut(cameraStarted, "cameraName", cameraDemoData.getName());
      CameraUtils.jsonPut(cameraStarted, "torchSupported", cameraDemoData.getSettingsBoolean("torchSupported"));
      CameraUtils.jsonPut(cameraStarted, "nightVisionSupported", true);
      CameraUtils.jsonPut(cameraStarted, "freeZoom", true);
      CameraUtils.jsonPut(cameraStarted, "zoomMax", cameraDemoData.getSettingsInt("zoomMax", 100));
      // No zoomValues list is sent, so onDataChannelString builds its own list from 100 to zoomMax
      // in steps of 5.
      CameraUtils.jsonPut(cameraStarted, "sensorRatio", 1.333333f);
      CameraUtils.jsonPut(params, "cameraStarted", cameraStarted);
      CameraUtils.jsonPut(params, "torchOn", cameraDemoData.isTorchOn());
      CameraUtils.jsonPut(params, "zoomValue", cameraDemoData.getZoomValue());
      Log2.rootTree.d("+++ cameraNo: %d, isNightVisionActive: %b", cameraDemoData.getCameraNo(), cameraDemoData.isNightVisionActive());
      CameraUtils.jsonPut(params, "nightVision", cameraDemoData.isNightVisionActive());
      CameraUtils.jsonPut(params, "zoomX", cameraDemoData.getZoomX());
      CameraUtils.jsonPut(params, "zoomY", cameraDemoData.getZoomY());
      CameraUtils.jsonPut(params, "framesRotation", 0);
      CameraUtils.jsonPut(params, "googCpuLimitedResolution", false);
      CameraUtils.jsonPut(params, "googCpuLimitedResolution", false);
      int bitrate;
      if (isVideo) {
        if (isHD) {
          imageWidth = 1280;
          imageHeight = 720;
        } else {
          int[] wrkValues = cameraDemoData.getSmallImageSize();
          imageWidth = wrkValues[0];
          imageHeight = wrkValues[1];
        }
        this.cropRatio = 1.0f * imageWidth / imageHeight;
        bitrate = CameraUtils.calculateBitRate(imageWidth, imageHeight, FPS, AppConfig.getInstance().WEBRTC_BITS_PER_PIXEL());
      } else {
        // Audio-only calls report a fixed 32000 bit/s.
        bitrate = 32000;
      }
      this.bitrate = bitrate;
      CameraUtils.jsonPut(params, "googTransmitBitrate", bitrate);
    }

    /**
     * Sends an ssrc report with frame size and FPS and a candidate-pair report with the growing
     * byte count. It then sends the bitrate as a data message, so the HUD's bitrate is refreshed
     * every second.
     */
    private void sendVideoStats() {
      StatsReport stat1 = new StatsReport(
        "ssrc_recv",
        "ssrc",
        System.currentTimeMillis(),
        new StatsReport.Value[]{
          new StatsReport.Value(
                  "googFrameWidthReceived",
                  Integer.toString(imageWidth)
                  ),
          new StatsReport.Value(
                  "googFrameHeightReceived",
                  Integer.toString(imageHeight)
                  ),
          new StatsReport.Value(
                  "googFrameRateOutput",
                  Integer.toString(FPS)
                  )
        }
      );
      StatsReport stat2 = new StatsReport(
        "",
        "googCandidatePair",
        System.currentTimeMillis(),
        new StatsReport.Value[]{
          new StatsReport.Value(
                  "googActiveConnection",
                  "true"
                  ),
          new StatsReport.Value(
                  "bytesReceived",
                  Long.toString(this.bytesSend += (this.bitrate / 8))
                  )
        }
      );
      StatsReport[] reports = new StatsReport[2];
      reports[0] = stat1;
      reports[1] = stat2;
      events.onStatsReady(reports);
      // send bitrate as data channel response
      JSONObject response = new JSONObject();
      CameraUtils.jsonPut(response, "googTransmitBitrate", this.bitrate);
      events.onDataResponse(response.toString());
    }

    private void sendAudioStats() {
      StatsReport stat2 = new StatsReport(
              "",
              "googCandidatePair",
              System.currentTimeMillis(),
              new StatsReport.Value[]{
                      new StatsReport.Value(
                              "googActiveConnection",
                              "true"
                      ),
                      new StatsReport.Value(
                              "bytesReceived",
                              Long.toString(this.bytesSend += (this.bitrate / 8))
                      )
              }
      );
      StatsReport[] reports = new StatsReport[1];
      reports[0] = stat2;
      events.onStatsReady(reports);
    }

    /**
     * Crops the base image to the current zoom window at cropRatio, scales the crop to the output
     * size without filtering, stamps the time when enabled and hands the frame to events.onImage.
     */
    private void refreshImage() {
      ImageProcessor.CropValues vals = ImageProcessor.getCropAndZoomedCoords(
              baseImage.getWidth(),
              baseImage.getHeight(),
              this.cropRatio,
              cameraDemoData.getZoomValue(),
              cameraDemoData.getZoomX(),
              cameraDemoData.getZoomY()
      );
      Log2.rootTree.d("+++ Crop values: %s", vals.toString());
      Bitmap cropImage = Bitmap.createBitmap(
              baseImage,
              vals.x(),
              vals.y(),
              vals.width(),
              vals.height()
      );
      Bitmap scaledImage = Bitmap.createScaledBitmap( cropImage, imageWidth, imageHeight, false);
      // createBitmap and createScaledBitmap may return their source when no change is needed. Only
      // an intermediate crop that is neither the output nor the base image is recycled, so the
      // shown and cached bitmaps stay usable.
      if (cropImage != scaledImage && cropImage != baseImage) {
        cropImage.recycle();
      }
      // The stamp color comes from the "tsC" setting, with red as the default.
      if (cameraDemoData.getSettingsBoolean("wrTs")) {
        ImageProcessor.writeTimeStampToBitmap(
                scaledImage,
                CameraUtils.getUniqueTimeStamp(),
                0,
                cameraDemoData.getSettingsInt("tsC", Color.RED),
                true);
      }
      events.onImage(scaledImage);
    }

    /**
     * Parses a JSON command, applies it to the demo settings and answers with the changed values
     * through onDataResponse. A switchCamera key excludes every other key; otherwise torchOn,
     * nightVision and zoom keys can be combined. A command with no known key changes nothing and
     * sends no answer, and malformed JSON is logged and dropped.
     */
    private void sendCommand(String json) {
      JSONObject jsonObject;
      String command;
      try {
        jsonObject = new JSONObject(json);
        command = jsonObject.toString();
      } catch (JSONException e) {
        Log2.rootTree.e("Wrong json command to MediaGenerator: %s", json);
        return;
      }
      Log2.rootTree.d("New command to CameraSimulator: %s", command);
      try {
        HashMap<String, Object> newSettings = new HashMap<>();
        JSONObject response = new JSONObject();
        boolean reloadVideoImage = false;
        if (jsonObject.has("switchCamera")) {
          String wrk = jsonObject.getString("switchCamera");
          // "next" alternates between cameras 0 and 1: from camera 1, (1 + 1) % 2 = 0. Any other
          // value is parsed as the camera number.
          int camNo = "next".equals(wrk) ? (cameraDemoData.getCameraNo() + 1) % 2 : Integer.parseInt(wrk);
          newSettings.put("cameraNo", camNo);
          // reload baseImage to display new frame
          reloadVideoImage = true;
        } else {
          if (jsonObject.has("torchOn")) {
            boolean newTorchOn = jsonObject.getBoolean("torchOn");
            newSettings.put("torchState", newTorchOn ? "on" : "off");
            CameraUtils.jsonPut(response, "torchOn", newTorchOn);
            reloadVideoImage = true;
          }
          // The requested value is not read; night vision is inverted from the stored state each
          // time.
          if (jsonObject.has("nightVision")) {
            boolean originalNightVision = cameraDemoData.isNightVisionActive();
            boolean newNightVision = !originalNightVision;
            newSettings.put("nightVision", newNightVision ? "on" : "off");
            CameraUtils.jsonPut(response, "nightVision", newNightVision);
            reloadVideoImage = true;
          }
          // Keys missing from the command keep their stored values. Zoom is clamped to
          // 100..zoomMax, so 50 becomes 100, and 900 with zoomMax 800 becomes 800. ImageProcessor
          // clamps the centre for that zoom and crop ratio, and the clamped values, not the
          // requested ones, are stored and echoed back.
          if (jsonObject.has("zoomValue") || jsonObject.has("zoomX") || jsonObject.has("zoomY")) {
            int originalZoomValue = cameraDemoData.getZoomValue();
            float originalZoomX = (float)cameraDemoData.getZoomX();
            float originalZoomY = (float)cameraDemoData.getZoomY();
            int initialZoomValue = jsonObject.has("zoomValue") ? jsonObject.getInt("zoomValue"): originalZoomValue;
            float initialZoomX = jsonObject.has("zoomX") ? (float)jsonObject.getDouble("zoomX"): originalZoomX;
            float initialZoomY = jsonObject.has("zoomY") ? (float)jsonObject.getDouble("zoomY"): originalZoomY;
            int zoomMax = cameraDemoData.getSettingsInt("zoomMax", 100);
            int zoomValue = MathUtils.clamp(initialZoomValue, 100, zoomMax);
            float zoomX = ImageProcessor.clampZoomX(SENSOR_RATIO, cropRatio, zoomValue, initialZoomX);
            float zoomY = ImageProcessor.clampZoomY(SENSOR_RATIO, cropRatio, zoomValue, initialZoomY);
            newSettings.put("zoom", zoomValue);
            newSettings.put("zoomX", zoomX);
            newSettings.put("zoomY", zoomY);
            CameraUtils.jsonPut(response, "zoomValue", zoomValue);
            CameraUtils.jsonPut(response, "zoomX", zoomX);
            CameraUtils.jsonPut(response, "zoomY", zoomY);
          }
        }
        // After a camera switch the full startup message is merged into the answer, so the
        // activity rebuilds its camera state. For video, a camera, torch or night vision change
        // reloads the base image, while a zoom-only change just re-crops it.
        if (!newSettings.isEmpty()) {
          cameraDemoData.changeSettingsAndStatus(context, newSettings, null);
          if (newSettings.containsKey("cameraNo")) {
            loadStartupValues(response);
          }
          events.onDataResponse(response.toString());
          if (isVideo) {
            if (reloadVideoImage) {
              loadBaseImage();
            } else {
              refreshImage();
            }
          }
        }
      } catch (JSONException e) {
        Log2.rootTree.e("Wrong json command to MediaGenerator: %s", json);
      }
    }
  }

  /**
   * Countdown for the end of the session. TIMER_SESSION_TIMEOUT sets the counter to the configured
   * warning seconds and sends the first tick. Each TIMER_SNACK_TICK decrements the counter and
   * re-posts itself a second later, and the tick that finds zero ends the call, so a 30-second
   * warning closes the call about 30 seconds after the timeout message. Other codes return false.
   */
  private class SessionTimeoutHandler implements Handler.Callback {

    @Override
    public boolean handleMessage(Message msg) {
      // disconnect nulls timerHandler, so a message that is still being dispatched after that is
      // swallowed.
      if (timerHandler == null) {
        // handle when the call has already finished
        return true;
      }
      switch (msg.what) {
        case TIMER_SESSION_TIMEOUT:
          // countdown starts
          timeoutCounter = (int) AppConfig.getInstance().WEBRTC_SESSION_TIMEOUT_WARNING_SECONDS();
          timerHandler.sendEmptyMessage(TIMER_SNACK_TICK);
          return true;
        case TIMER_SNACK_TICK:
          if (timeoutCounter <= 0) {
            // session time limit exceeded
            disconnect();
            finishAndClose();
          } else {
            timeoutCounter -= 1;
            timerHandler.sendEmptyMessageDelayed(TIMER_SNACK_TICK, 1000L);
          }
          return true;
        default:
          return false;
      }
    }
  }

  /**
   * Holds one PiP params builder, created only on Android 8.0 and later devices that report the
   * PiP feature; the methods that use it check for it or are reached only when it exists. Each
   * layout change of the source view updates the builder's source rect hint and pushes fresh
   * params to the activity.
   */
  public class PipController {
    private PictureInPictureParams.Builder pipBuilder;

    private PipController() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
          pipBuilder = new PictureInPictureParams.Builder();
          // From Android 12 the system enters PiP by itself when the user leaves, using these
          // params.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pipBuilder.setAutoEnterEnabled(true);
          }
        }
      }
    }

    private void enterPictureInPictureMode(Activity activity) {
      // Manual entry is done only on Android 8.0 to 11; Android 12 and later rely on the
      // auto-enter flag set in the constructor.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || pipBuilder == null) {
        return;
      }
      activity.enterPictureInPictureMode(pipBuilder.build());
    }

    static boolean isInPiPModeFor(PipController pip) {
      return pip.isInPiPMode();
    }

    // is in PiP mode, available on API24 and higher
    private boolean isInPiPMode() {
      // isInPictureInPictureMode exists from Android 7.0; below that the result is false.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && MonRtcDemoActivity.this.isInPictureInPictureMode();
    }

    /**
     * This is registered only when pipBuilder exists, so it is used here without a null check.
     * Only changed bounds update the source rect hint and push new params; relayouts with the same
     * bounds are ignored.
     */
    private void onLayoutChange (final View view, final Activity activity, final View changedView,
                                 final int left, final int top, final int right, final int bottom,
                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
      if (left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom) {
        Log2.rootTree.d("+++ renderer view on layout change, setting PiP params: left=%1$d, top=%2$d, right=%3$d, bottom=%4$d (%5$dx%6$d)",
                left, top, right, bottom, right-left, bottom-top);
        setSourceRectHint(view);
        activity.setPictureInPictureParams(pipBuilder.build());
      }
    }

    private void setAspectRatio(int wTarget, int hTarget) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
      // A zero width or height gives no valid ratio, so the builder is left unchanged.
      if (wTarget == 0 || hTarget == 0) return;
      if (pipBuilder == null) return;
      Rational aspectRatio = new Rational(wTarget, hTarget);
      // Set the aspect ratio of the Picture-in-Picture mode.
      pipBuilder.setAspectRatio(aspectRatio);
    }

    /**
     * Seamless resize is enabled for video and disabled for the waveform. Audio-only calls also
     * fix the PiP ratio at 4:3, while video calls leave it unset here.
     */
    private void setOnLayoutChangeListener(final Activity activity, View view, final boolean isVideo) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pipBuilder != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          pipBuilder.setSeamlessResizeEnabled(isVideo);
        }
        view.addOnLayoutChangeListener((changedView, l, t, r, b, oldL, oldT, oldR, oldB) ->
                onLayoutChange(view, activity, changedView, l, t, r, b, oldL, oldT, oldR, oldB));
        if (!isVideo) setAspectRatio(4,3);
      }
    }

    private void setPictureInPictureParams(Activity activity) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pipBuilder != null) {
        activity.setPictureInPictureParams(pipBuilder.build());
      }
    }

    // source rectangle of the View on the screen
    private void setSourceRectHint(View view) {
      // Uses the view's visible bounds from getGlobalVisibleRect as the hint.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && view != null && pipBuilder != null) {
        Rect sourceRectHint = new Rect();
        view.getGlobalVisibleRect(sourceRectHint);
        pipBuilder.setSourceRectHint(sourceRectHint);
      }
    }
  }

  //WaveForm display
  private long lastWaveFormSample = 0;

  /**
   * Touch handler for the video image. Every event goes to the scale and gesture detectors first,
   * and single-finger moves outside a pinch become requests that pan the zoom window. Positions
   * are measured from the touch-down point and the zoom centre saved at that moment, so each
   * request carries an absolute centre, not a step.
   */
  public class TouchZoomListener implements View.OnTouchListener {
    private final PointF startZoomXY = new PointF();
    private final PointF startTouch = new PointF();
    private long lastRequestTime;
    private long downTouchTime;

    private TouchZoomListener() {
    }

    // Convert pixel drag distance to percentage values and send the new zoom x/y of the camera
    private void sendDragRequest(MotionEvent event, boolean byDown) {
      // No panning without camera state or at zoom 100, where the whole image is already shown.
      if (cameraStateValues == null || fullscreenImage == null || cameraStateValues.zoomValue == 100) {
        // reject dragging if no remote image is rendered or no zoom
        return;
      }
      // Moves within 250 ms of touch-down send nothing. After that at most one move every 200 ms
      // is sent, but the ACTION_UP call (byDown true) skips the 200 ms limit so the last position
      // is sent.
      if (System.currentTimeMillis() - downTouchTime < 250) {
        // avoid sending request again to camera immediately after down touch
        return;
      }
      if (!byDown && System.currentTimeMillis()-lastRequestTime < 200) {
        // avoid sending request again to camera again and again
        return;
      }
      lastRequestTime = System.currentTimeMillis();
      // Cameras without free zoom cannot pan; the toast is limited to once every 3 seconds through
      // the activity's toastShown.
      if (!cameraStateValues.freeZoom) {
        // if free zoom is not supported, display a toast
        long current = System.currentTimeMillis();
        if (current - toastShown >= 3000) {
          toastShown = current;
          Toast.makeText(MonRtcDemoActivity.this, StringResources.pref_cam_zoom_no_free, Toast.LENGTH_SHORT).show();
        }
        return;
      }
      Point imgSize = getScreenImageSizeBySensor();
      int zoomValue = cameraStateValues.zoomValue;
      float zoomX = startZoomXY.x;
      float zoomY = startZoomXY.y;
      // The drag becomes percent of the on-screen image scaled by 100 / zoom, since at zoom 200
      // the visible window covers half the image. A 108 px drag right on a 1080 px wide image at
      // zoom 200 gives 108 / 1080 * 100 * 100 / 200 = 5, so zoomX drops by 5 and the content
      // follows the finger.
      zoomX -= (event.getX() - startTouch.x) / imgSize.x * 100 * 100 / zoomValue;
      zoomY -= (event.getY() - startTouch.y) / imgSize.y * 100 * 100 / zoomValue;
      // clamp values to allowed range
      zoomX = MathUtils.clamp(zoomX, 0f, 100f);
      zoomY = MathUtils.clamp(zoomY, 0f, 100f);
      Log2.rootTree.d("+++ sending drag request to x:"+zoomX+", y:"+zoomY);
      sendZoomRequest(zoomX, zoomY);
    }

    /**
     * Returns false while there is no camera state, so the image consumes no touches before the
     * first cameraStarted message; after that every event is consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // pinch to zoom, double touch to zoom, drag to move zoom
      if (cameraStateValues == null || !videoCallEnabled) {
        return false;
      }
      mScaleDetector.onTouchEvent(event);
      mGestureDetector.onTouchEvent(event);
      // ACTION_POINTER_DOWN and ACTION_POINTER_UP of a second finger carry other action values and
      // match none of the cases below.
      if (touchState == TouchState.ZOOM) {
        // while zoom is ongoing, only accept action_up
        if (event.getAction() == MotionEvent.ACTION_UP) {
          touchState = TouchState.NONE;
        }
      } else if (touchState == TouchState.NONE || touchState == TouchState.DRAG) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            downTouchTime = System.currentTimeMillis();
            startZoomXY.set(cameraStateValues.zoomX, cameraStateValues.zoomY);
            startTouch.set(event.getX(), event.getY());
            break;
          case MotionEvent.ACTION_MOVE:
            touchState = TouchState.DRAG;
            sendDragRequest(event, false);
            break;
          case MotionEvent.ACTION_UP:
            if (touchState == TouchState.DRAG) {
              sendDragRequest(event, true);
            }
            touchState = TouchState.NONE;
            break;
        }
      }
      return true;
    }
  }

  /**
   * Pinch handler. It records the zoom when the pinch starts and turns the accumulated scale
   * factor into a zoom from the camera's allowed values. For free-zoom cameras it also moves the
   * zoom centre so the point between the fingers stays in place. The label updates on every scale
   * event, while requests go out at most every 200 ms.
   */
  public class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private long lastRequestTime = 0;
    private float lastDragX;
    private float lastDragY;
    private int startZoom;
    private float mScaleFactor;

    private ZoomScaleListener() {
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      if (cameraStateValues == null) return false;
      // touchState becomes ZOOM even when this returns false, which keeps TouchZoomListener from
      // treating the fingers as a drag until ACTION_UP.
      touchState = TouchState.ZOOM;
      Log2.rootTree.d("+++ touch_state: ZOOM (zoom started)");
      mScaleFactor = 1.0f;
      // save initial zoom value of the camera
      startZoom = cameraStateValues.zoomValue;
      lastDragX = detector.getFocusX();
      lastDragY = detector.getFocusY();
      // With a single allowed zoom value there is nothing to pinch, and returning false makes the
      // ScaleGestureDetector ignore this gesture.
      if (cameraStateValues.zoomValues.size() > 1) {
        // hide info image
        infoImage.removeCallbacks(hideInfoImage);
        infoImage.setVisibility(View.INVISIBLE);
        return true;
      }
      return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      if (cameraStateValues == null || fullscreenImage == null) return false;
      // The factor is clamped so startZoom * factor stays within 100..zoomMax; startZoom 200 and
      // zoomMax 800 give a factor range of 0.5 to 4.
      float newFactor = mScaleFactor * detector.getScaleFactor();
      // actual zoom = startZoom * factor, bounded to 100..zoomMax
      mScaleFactor = MathUtils.clamp(newFactor, 100.0f/startZoom, 1f*cameraStateValues.zoomMax/startZoom);
      int newZoom = Math.round(startZoom*mScaleFactor);
      // binarySearch expects an ascending list, which the generated 100..zoomMax list is, and
      // returns the index or -(insertion point) - 1. A miss takes the insertion point, the first
      // allowed value above newZoom, clamped to the last entry. With 100, 105, ..., a newZoom of
      // 212 selects 215.
      int searchResult = Collections.binarySearch(cameraStateValues.zoomValues, newZoom);
      int selectedIndex;
      if (searchResult < 0) {
        selectedIndex = MathUtils.clamp(-searchResult - 1, 0, cameraStateValues.zoomValues.size()-1);
      } else {
        selectedIndex = searchResult;
      }
      // use the nearest value from the supported zoom values
      int zoomValue = cameraStateValues.zoomValues.get(selectedIndex);
      showZoomOnScreen(zoomValue);
      // semi-throttle requests
      long t = System.currentTimeMillis();
      if (t - lastRequestTime < 200) {
        return true;
      }
      lastRequestTime = t;
      float zoomX, zoomY;
      if (cameraStateValues.freeZoom) {
        int startZoomValue = cameraStateValues.zoomValue;
        Point imgSize = getScreenImageSizeBySensor();
        // size of the whole view
        int viewWidth = fullscreenImage.getWidth();
        int viewHeight = fullscreenImage.getHeight();
        int imgWidth = imgSize.x, imgHeight = imgSize.y;
        // margin must be calculated from the screen image, not whole view
        int marginWidth = (viewWidth - imgWidth)/2;
        int marginHeight = (viewHeight - imgHeight)/2;
        // pinch focus in percents of the screen image
        float focusRateX = (detector.getFocusX()-marginWidth)*100/imgWidth;
        float focusRateY = (detector.getFocusY()-marginHeight)*100/imgHeight;
        // offset is the focus distance from the centre in percent, times 100. Keeping that point
        // still adds offset / currentZoom and subtracts offset / newZoom. With focus at 75%,
        // offset is 2500, and going from zoom 100 to 200 with zoomX 50 gives 2500/100 + 50 -
        // 2500/200 = 62.5. dragX adds the finger movement since the last event, scaled like a
        // drag.
        float offsetX = (focusRateX - 50) * 100;
        float offsetY = (focusRateY - 50) * 100;
        // movement caused by moving fingers
        float dragX = (lastDragX - detector.getFocusX())*100/imgWidth*100/(float)zoomValue;
        float dragY = (lastDragY - detector.getFocusY())*100/imgHeight*100/(float)zoomValue;
        lastDragX = detector.getFocusX();
        lastDragY = detector.getFocusY();
        // keep the pinch focus point in place while zooming
        zoomX = MathUtils.clamp(offsetX/startZoomValue + cameraStateValues.zoomX - offsetX/zoomValue + dragX, 0f, 100f);
        zoomY = MathUtils.clamp(offsetY/startZoomValue + cameraStateValues.zoomY - offsetY/zoomValue + dragY, 0f, 100f);
      } else {
        // Without free zoom the camera only zooms around the centre.
        zoomX = 50;
        zoomY = 50;
      }
      Log2.rootTree.d("+++ zoom required "+zoomValue+" zoomX:"+zoomX+", zoomY:"+zoomY);

      sendZoomRequest(zoomValue, zoomX, zoomY);
      return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      Log2.rootTree.d("+++ zoom finished");
      super.onScaleEnd(detector);
    }
  }

  /**
   * A single tap shows or hides the call controls. A double tap switches between the smallest
   * allowed zoom and zoom 400, or zoomMax if that is lower, aimed at the tapped point.
   */
  public class GestureListener extends GestureDetector.SimpleOnGestureListener {
    private GestureListener() {
    }

    /**
     * GestureDetector confirms a single tap only after the double-tap timeout passes, so a double
     * tap does not also toggle the controls.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      toggleCallControlFragmentVisible();
      return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      if (cameraStateValues == null || fullscreenImage == null) return false;
      float zoomXNew, zoomYNew;
      int doubleTapMax = 400;
      int minZoom = cameraStateValues.zoomValues.get(0);
      int currentZoom = cameraStateValues.zoomValue;
      int zoomValueNew;
      // Any zoom above the smallest allowed value counts as zoomed in, so a double tap resets to
      // that value centred at 50, 50.
      if (currentZoom > minZoom) {
        // revert to default zoom
        zoomXNew = 50;
        zoomYNew = 50;
        zoomValueNew = minZoom;
      } else {
        // set zoom value and coordinates to touch coordinates
        zoomValueNew = Math.min(cameraStateValues.zoomMax, doubleTapMax);
        if (cameraStateValues.freeZoom) {
          Point imgSize = getScreenImageSizeBySensor();
          int viewWidth = fullscreenImage.getWidth();
          int viewHeight = fullscreenImage.getHeight();
          int imgWidth = imgSize.x, imgHeight = imgSize.y;
          int marginWidth = (viewWidth - imgWidth)/2;
          int marginHeight = (viewHeight - imgHeight)/2;
          // find current rate
          zoomXNew = (e.getX()-marginWidth)*100/imgWidth;
          zoomYNew = (e.getY()-marginHeight)*100/imgHeight;
          // final range 50+-50*(100/zoomValueNew)
          zoomXNew = 5000f/zoomValueNew + zoomXNew * (1 - 100f/zoomValueNew);
          zoomYNew = 5000f/zoomValueNew + zoomYNew * (1 - 100f/zoomValueNew);
          zoomXNew = MathUtils.clamp(zoomXNew, 0f, 100f);
          zoomYNew = MathUtils.clamp(zoomYNew, 0f, 100f);
        } else {
          zoomXNew = 50;
          zoomYNew = 50;
        }
      }
      showZoomOnScreen(zoomValueNew);
      sendZoomRequest(zoomValueNew, zoomXNew, zoomYNew);
      return true;
    }

  }

  /**
   * Builds a zoom command and runs it on the simulator at once, on the calling thread, so the
   * simulator's answer updates cameraStateValues before this returns. A zoomValue below 100 leaves
   * the key out and the simulator keeps its current zoom; the two-argument overload passes 0 for
   * that.
   */
  private void sendZoomRequest(int zoomValue, float zoomX, float zoomY) {
    if (cameraStateValues == null) return;
    JSONObject response = new JSONObject();
    if (zoomValue >= 100) {
      CameraUtils.jsonPut(response, "zoomValue", zoomValue);
    }
    CameraUtils.jsonPut(response, "zoomX", zoomX);
    CameraUtils.jsonPut(response, "zoomY", zoomY);
    cameraSimulator.sendCommand(response.toString());
  }

  /**
   * Each call restarts the one-second hide timer, so the label stays up throughout a pinch and
   * disappears a second after the last change.
   */
  private void showZoomOnScreen(int zoomValue) {
    infoZoom.setText(CameraUtils.getZoomText(zoomValue));
    if (infoZoom.getVisibility() != View.VISIBLE) {
      infoZoom.setVisibility(View.VISIBLE);
    }
    infoZoom.removeCallbacks(hideZoomInfo);
    infoZoom.postDelayed(hideZoomInfo, 1000L);
  }

  private void sendZoomRequest(float zoomX, float zoomY) {
    sendZoomRequest(0, zoomX, zoomY);
  }

  /**
   * Taps before the call is connected or before the call fragment is attached do nothing.
   */
  private void toggleCallControlFragmentVisible() {
    if (!iceConnected || !callFragment.isAdded() ) {
      return;
    }
    callControlFragmentVisible = !callControlFragmentVisible;
    updateCallControlFragmentVisibility();
  }

  /**
   * One second after this step the call is marked connected; disconnect cancels the pending step
   * through timerHandler.
   */
  private void onAnswerReceived() {
    setStartProgress(START_SEQ_ANSWER);
    // give time to show message and camera to wake up and provide image
    timerHandler.postDelayed(this::callConnected, 1000);
  }

  /**
   * Paid accounts get the longer configured limit. The result is in minutes and sets when the
   * session timeout starts.
   */
  private int getVideoDurationLimitMinutes() {
    return gNotifier.isPaidAccount() ?
            AppConfig.getInstance().WEBRTC_NOADS1Y01_MAX_DURATION_MINUTES()
            : AppConfig.getInstance().WEBRTC_DEFAULT_MAX_DURATION_MINUTES();
  }

  /**
   * Kept as fields so removeCallbacks can cancel the exact pending hide before a new one is
   * posted.
   */
  private final Runnable hideInfoImage = new Runnable() {
    @Override public void run() {
      infoImage.setVisibility(View.INVISIBLE);
    }
  };

  private final Runnable hideZoomInfo = new Runnable() {
    @Override public void run() {
      infoZoom.setVisibility(View.INVISIBLE);
    }
  };

  /**
   * Initialized with the object, before onCreate runs, so it is ready when timerHandler is created
   * there; the package-level SessionTimeoutHandler receives this activity.
   */
  private final Handler.Callback timerCallback = new cz.renrotix.securitycamera.webrtc.SessionTimeoutHandler(this);

  /**
   * Drives the waveform for audio-only calls from 16-bit little-endian PCM. It updates at most
   * once every 50 ms, probes the buffer at about 25 evenly spaced samples and keeps the largest
   * absolute amplitude.
   */
  public void onRemoteAudioSampleReady(JavaAudioDeviceModule.AudioSamples audioSamples) {
    if (videoCallEnabled || waveFormView == null) {
      return; //Video call is enabled
    }
    if (System.currentTimeMillis() - lastWaveFormSample >= 50) {
      lastWaveFormSample = System.currentTimeMillis();
      byte[] bytes = audioSamples.getData();
      // 25 amplitude checks per buffer, aligned to 16-bit samples
      int barChunk = bytes.length / 25;
      // barChunk is rounded down to an even count so each probe starts on a sample boundary; a
      // 960-byte buffer gives 960 / 25 = 38, which is already even.
      barChunk = 2*(barChunk/2);
      int ampValue = 0;
      for (int i=0; i<bytes.length-1; i+=barChunk) {
        short amp = (short)((bytes[i+1] << 8) | (bytes[i] & 0xFF));
        ampValue = Math.max(ampValue, Math.abs(amp));
      }
      // The peak is multiplied by 8, capped at 0x8000 and scaled to 0..1. A peak of 2000 gives
      // 16000 / 32768 ≈ 0.49, and any peak of 4096 or more gives 1.
      ampValue = Math.min(4*ampValue * 2, 0x8000);
      float amplitudeUI = (1f*ampValue) / 0x8000;
      waveFormView.updateAmplitude(amplitudeUI, true);
    }
  }

  /**
   * Applies callControlFragmentVisible to the whole overlay: action bar, shadows, call buttons,
   * HUD and immersive mode. When hiding, the call fragment stays shown with only its buttons
   * hidden, while the HUD fragment itself is hidden.
   */
  private void updateCallControlFragmentVisibility() {
    ActionBar actionBar = getSupportActionBar();
    View topShadow = findViewById(ViewIds.rtccall_topshadow);
    View bottomShadow = findViewById(ViewIds.rtccall_bottomshadow);
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    if (callControlFragmentVisible) {
      CameraUtils.setScreenImmersive(getWindow(),false);
      if (actionBar != null) actionBar.show();
      topShadow.setVisibility(View.VISIBLE);
      bottomShadow.setVisibility(View.VISIBLE);
      // ft is created and the show and hide calls are queued on it; it is committed at the end
      // of this method.
      ft.show(callFragment);
      callFragment.setButtonsVisibility(true);
      ft.show(hudFragment);
    } else {
      if (actionBar != null) actionBar.hide();
      topShadow.setVisibility(View.INVISIBLE);
      bottomShadow.setVisibility(View.INVISIBLE);
      callFragment.setButtonsVisibility(false);
      ft.hide(hudFragment);
      invalidateOptionsMenu();
      CameraUtils.setScreenImmersive(getWindow(), true);
    }
    // These calls come from inset, system UI and PiP callbacks that are not tied to the fragment
    // state lifecycle, and commit would throw if the state had already been saved.
    ft.commitAllowingStateLoss();
  }

  /**
   * HelpTipsManager is created with 3 and the given tip codes, and tips2 stays set until the tip
   * is closed or confirmed.
   */
  private void showTip(int[] tipCodes) {
    tips2 = new HelpTipsManager(this, 3, tipCodes);
  }

  /**
   * Parses one JSON state message and updates the HUD and cameraStateValues. cameraStarted is
   * handled before the torch and zoom keys, so in a message that carries both, the single values
   * are applied to the newly built state. Only cameraStarted, torchOn and nightVision count as a
   * state change that re-enables and refreshes the menu. Malformed JSON is logged, and keys
   * applied before the error stay applied.
   */
  public void onDataChannelString(String data) {
    boolean stateChanged = false;
    try {
      JSONObject obj = new JSONObject(data);
      if (obj.has("googTransmitBitrate")) {
        int bitrate = obj.getInt("googTransmitBitrate");
        hudFragment.setCameraBitrate(bitrate);
      }
      if (obj.has("googCpuLimitedResolution")) {
        boolean value = obj.getBoolean("googCpuLimitedResolution");
        hudFragment.setCpuLimitedResolution(value);
      }
      if (obj.has("googBandwidthLimitedResolution")) {
        boolean value = obj.getBoolean("googBandwidthLimitedResolution");
        hudFragment.setBandwidthLimitedResolution(value);
      }

      if (obj.has("cameraStarted")) {
        stateChanged = true;
        JSONObject cameraStarted = obj.getJSONObject("cameraStarted");
        boolean torchSupported = cameraStarted.getBoolean("torchSupported");
        int zoomMax = cameraStarted.optInt("zoomMax", 100);
        JSONArray zoomValuesJson = cameraStarted.optJSONArray("zoomValues");
        ArrayList<Integer> zoomValues = new ArrayList<>();
        if (zoomValuesJson != null) {
          for (int i=0; i<zoomValuesJson.length(); i++) {
            zoomValues.add(zoomValuesJson.getInt(i));
          }
        } else {
          // Without an explicit list the allowed zooms run from 100 to zoomMax in steps of 5;
          // zoomMax 400 gives 61 values. A zoomMax below 100 leaves just 100, so the generated
          // list has at least one entry for get(size - 1) below.
          if (zoomMax >= 100) {
            for (int i=100; i<=zoomMax; i+= 5) {
              zoomValues.add(i);
            }
          } else {
            zoomValues.add(100);
          }
        }
        // A missing cameraNo keeps the current one. A missing name falls back to the camera number
        // as text, and night vision support defaults to true and free zoom to false.
        cameraNo = cameraStarted.optInt("cameraNo", cameraNo);
        String cameraName = cameraStarted.optString("cameraName", Integer.toString(cameraStarted.optInt("cameraNo",0)));
        boolean nightVisionSupported = !cameraStarted.has("nightVisionSupported") || cameraStarted.getBoolean("nightVisionSupported");
        boolean freeZoom = cameraStarted.has("freeZoom") && cameraStarted.getBoolean("freeZoom");
        this.sensorRatio = (float)cameraStarted.optDouble("sensorRatio", 1.333333f);
        this.cameraStateValues = new CameraVideoCapturer.StartupValues(cameraName, torchSupported, zoomValues, false, 100, nightVisionSupported, freeZoom, 50f, 50f, zoomValues.get(zoomValues.size()-1));
      }

      // Torch and zoom values are applied only when a camera state exists; while it is null, for
      // example right after a switch, those keys are dropped.
      if (obj.has("torchOn") && this.cameraStateValues != null) {
          stateChanged = true;
          boolean torchOn = obj.getBoolean("torchOn");
          this.cameraStateValues.torchOn = torchOn;
      }
      if (obj.has("zoomValue") && this.cameraStateValues != null) {
        int zoomValue = obj.getInt("zoomValue");
        Log2.rootTree.d("+++ zoom value has changed to %s", zoomValue);
        this.cameraStateValues.zoomValue = zoomValue;
      }
      if ((obj.has("zoomX") || obj.has("zoomY")) && this.cameraStateValues != null) {
        if (obj.has("zoomX")) {
          float zoomX = (float)obj.getDouble("zoomX");
          Log2.rootTree.d("+++ zoom X position has changed to %s", zoomX);
          this.cameraStateValues.zoomX = zoomX;
        }
        if (obj.has("zoomY")) {
          float zoomY = (float)obj.getDouble("zoomY");
          Log2.rootTree.d("+++ zoom Y position has changed to %s", zoomY);
          this.cameraStateValues.zoomY = zoomY;
        }
      }
      // The night vision flag lives outside cameraStateValues, so it is updated even when no
      // camera state exists.
      if (obj.has("nightVision")) {
        stateChanged = true;
        nightVision = obj.getBoolean("nightVision");
      }

      if (stateChanged) {
        // runOnUiThread runs the block immediately when already on the UI thread, where the
        // simulator's messages arrive.
        runOnUiThread(() -> {
          enableMenuItems();
          //Refresh menu
          invalidateOptionsMenu();
        });
      }
    } catch (JSONException e) {
      Log2.rootTree.d("Error parsing data channel data");
    }
  }

  /**
   * The audio status icon replaces any zoom label for one second; a pending hide is cancelled
   * first, so the new icon gets the full second.
   */
  private void showInfoAudioStatusChanged(int resourceId) {
    infoZoom.removeCallbacks(hideZoomInfo);
    infoZoom.setVisibility(View.INVISIBLE);
    infoImage.setImageResource(resourceId);
    infoImage.setVisibility(View.VISIBLE);
    infoImage.removeCallbacks(hideInfoImage);
    infoImage.postDelayed(hideInfoImage, 1000L);
  }

  private void onAudioManagerDevicesChanged(final AudioDeviceManager.AudioDevice device) {
    Log2.rootTree.d("onAudioManagerDevicesChanged, selected: %s", device);
    callFragment.setMuteButtonImg(device, cameraMute);
  }

  private void onDemoCameraImage(Bitmap bitmap) {
    if (fullscreenImage == null) {
      return;
    }
    fullscreenImage.setImageBitmap(bitmap);
  }

  // size of the camera image displayed on the screen, in pixels
  private Point getScreenImageSizeBySensor() {
    // Returns a box with the sensor ratio fitted to the displayed image. It keeps the image's
    // on-screen width when the image is at least as wide as the sensor ratio, otherwise its
    // height, and derives the other side from sensorRatio. For a 1080x1920 view and a 1280x720
    // image (≈1.78 ≥ 1.33), the result is 1080 x round(1080 / 1.333) = 810. Zoom percentages are
    // measured against this box.
    Log2.rootTree.d("+++ full screen image " + fullscreenImage.getWidth() + "x" + fullscreenImage.getHeight() + " px");
    float viewRatio = (float) fullscreenImage.getWidth() / fullscreenImage.getHeight();
    float imageRatio = cameraSimulator.getImageRatio();
    int width;
    int height;
    if (viewRatio >= imageRatio) {
      if (imageRatio >= sensorRatio) {
        width = Math.round(fullscreenImage.getHeight() * imageRatio);
        height = Math.round(width / sensorRatio);
      } else {
        height = fullscreenImage.getHeight();
        width = Math.round(height * sensorRatio);
      }
    } else if (imageRatio >= sensorRatio) {
      width = fullscreenImage.getWidth();
      height = Math.round(width / sensorRatio);
    } else {
      height = Math.round(fullscreenImage.getWidth() / imageRatio);
      width = Math.round(height * sensorRatio);
    }
    Log2.rootTree.d("+++ screen image size " + width + "x" + height + " px");
    return new Point(width, height);
  }

  // ======= UI methods ============================================================================

  private void setStartProgress(int request) {
    // Adds a step to the bar and caps it at the maximum; the change is animated on Android 7.0 and
    // later.
    int newProgressBarValue = startProgress.getProgress() + request;
    if (newProgressBarValue > startProgress.getMax()) {
      newProgressBarValue = startProgress.getMax();
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      startProgress.setProgress(newProgressBarValue, true);
    } else {
      startProgress.setProgress(newProgressBarValue);
    }
  }

  /**
   * The start is simulated with timers on timerHandler: startCall, then onOfferSent after 500 ms,
   * onAnswerReceived after another 1000 ms and callConnected after another 1000 ms, about 2.5
   * seconds in all.
   */
  private void startCall() {
    Log2.rootTree.d("Starting call");
    callStartedTimeMs = System.currentTimeMillis();
    audioManager = cz.renrotix.securitycamera.webrtc.AudioDeviceManager.create(getApplicationContext());
    Log2.rootTree.d("Starting the audio manager...");
    // The audio manager reports the selected device through this callback, which updates the mute
    // button image.
    audioManager.start(selectedAudioDevice -> onAudioManagerDevicesChanged(selectedAudioDevice));
    setStartProgress(START_SEQ_ROOM_CONNECTED);
    // arbitrary wait to give UI a room to make the views visible and refresh
    timerHandler.postDelayed(this::onOfferSent, 500);
  }

  private void startTimerJobs() {
    // session timeout warning is shown before the duration limit is reached
    long timeoutMs = (getVideoDurationLimitMinutes() * 60L - AppConfig.getInstance().WEBRTC_SESSION_TIMEOUT_WARNING_SECONDS()) * 1000L;
    // The timeout message is due one warning period before the duration limit, counted from the
    // connect moment. A 10-minute limit with a 30-second warning posts it after (600 - 30) * 1000
    // = 570000 ms.
    timerHandler.sendEmptyMessageDelayed(TIMER_SESSION_TIMEOUT, timeoutMs);
  }

  /**
   * Skips all UI work when the requested visibility is already in effect, so repeated inset
   * callbacks with the same bar state change nothing.
   */
  private void updateCallControlFragmentVisibility(boolean callControlFragmentVisible) {
    if (this.callControlFragmentVisible == callControlFragmentVisible) {
      return;
    }
    this.callControlFragmentVisible = callControlFragmentVisible;
    updateCallControlFragmentVisibility();
  }

  /**
   * Used for simulator errors; the message is only logged, and the call closes the same way as a
   * hang-up.
   */
  private void disconnectWithErrorMessage(final String errorMessage) {
    Log2.rootTree.e("Critical error: %s", errorMessage);
    disconnect();
    finishAndClose();
  }

  private void onOfferSent() {
    setStartProgress(START_SEQ_OFFER_SENT);
    timerHandler.postDelayed(this::onAnswerReceived, 1000);
  }

  /**
   * Marks the call connected, which enables the control toggles and menu items. It then hides the
   * start box, starts the HUD clock and the session timer, and starts the simulator last.
   */
  private void callConnected() {
    iceConnected = true;
    final long delta = System.currentTimeMillis() - callStartedTimeMs;
    Log2.rootTree.d("Call connected: delay=" + delta + "ms");
    setStartProgress(START_SEQ_CONNECTED);
    startBox.setVisibility(View.GONE);
    // enable buttons and refresh menu items
    callFragment.setRecordButtonEnabled(true);
    callFragment.updateButtons(true);
    invalidateOptionsMenu();
    // display waveform view only if audio call
    if (!videoCallEnabled) {
      waveFormView.setVisibility(View.VISIBLE);
    }
    callConnectedTimeMs = System.currentTimeMillis();
    if (hudFragment != null) {
      hudFragment.setConnectedTimeMs(callConnectedTimeMs);
    }
    startTimerJobs();
    // For video calls only, tip 5 is scheduled 10 seconds later when activityTipRequest for 3 and
    // isTipConfirmed for 5 both return 0; disconnect cancels the posted runnable along with the
    // rest of timerHandler.
    if (videoCallEnabled && HelpTipsManager.activityTipRequest(this, 3) == 0 && HelpTipsManager.isTipConfirmed(this, 5) == 0) {
      // create delay to see original screen before displaying tip
      timerHandler.postDelayed(() -> showTip(new int[] {5}), 10000);
    }
    // simulate remote camera
    cameraSimulator.start();
  }

  // called from UI thread
  private void disconnect() {
    // Stops the timers first so no pending start step or timeout runs, then the simulator and the
    // audio manager. Nulling timerHandler marks the call as ended for the timeout callback. It
    // then saves the microphone state, hides the overlays and turns the start box into the closing
    // screen.
    if (timeoutSnackbar != null) {
      timeoutSnackbar.dismiss();
    }
    if (timerHandler != null) {
      timerHandler.removeCallbacksAndMessages(null);
    }
    timerHandler = null;
    if (cameraSimulator != null) {
      cameraSimulator.finish();
    }
    if (fullscreenImage != null) {
      fullscreenImage.setVisibility(View.INVISIBLE);
    }
    if (audioManager != null) {
      audioManager.stop();
      audioManager = null;
    }
    // store microphone state for future calls
    if (roomConnectionParameters != null && roomConnectionParameters.remoteId != null) {
      // Saved as enabled = !cameraMute, the inverse of how onCreate reads it, so the next call to
      // the same camera starts with the same mute state.
      getSharedPreferences(CameraUtils.getCamStatePrefsName(roomConnectionParameters.remoteId), Context.MODE_PRIVATE)
              .edit()
              .putBoolean("rtcMicEnabled", ! cameraMute )
              .apply();
    }
    // update controls fragments
    if (hudFragment != null) {
      hudFragment.setInfoBoxVisibile(false);
    }
    if (waveFormView != null) {
      waveFormView.setVisibility(View.INVISIBLE);
    }
    if (infoImage != null) {
      infoImage.setVisibility(View.INVISIBLE);
    }
    if (infoZoom != null) {
      infoZoom.setVisibility(View.INVISIBLE);
    }
    // The start box is reused as the closing screen: its title changes to the stop text, and the
    // stop progress indicator replaces the start progress bar.
    if (startBox != null) {
      ((TextView) findViewById(ViewIds.rtccall_start_title)).setText(StringResources.mon_rtc_stop_title);
      if (startProgress != null) startProgress.setVisibility(View.GONE);
      ((ProgressBar) findViewById(ViewIds.rtccall_stop_progress)).setVisibility(View.VISIBLE);
      startBox.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Returns the HD duration from the HUD and the camera id to the caller. The result is RESULT_OK
   * only when callConnected ran and isError is false, otherwise RESULT_CANCELED.
   */
  private void finishAndClose() {
    Log2.rootTree.d("+++ finishAndClose");
    // Return call results to calling activity
    Intent intent = new Intent();
    intent.putExtra("cz.renrotix.securitycamera.rtcCallHdDuration", hudFragment.getHdVideoDuration());
    intent.putExtra("cz.renrotix.securitycamera.cameraId", roomConnectionParameters.remoteId);
    setResult(iceConnected && !isError ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
    finish();
  }

  /**
   * Routes simulator output back into the activity: images to the ImageView, audio samples to the
   * waveform, stats to the HUD, JSON answers to onDataChannelString and errors to an immediate
   * disconnect.
   */
  private final SimulatorEvents cameraSimulatorEvents = new SimulatorEvents() {

    @Override
    public void onImage(Bitmap bitmap) {
      onDemoCameraImage(bitmap);
    }

    @Override
    public void onAudioSamples(JavaAudioDeviceModule.AudioSamples audioSamples) {
      onRemoteAudioSampleReady(audioSamples);
    }

    @Override
    public void onStatsReady(StatsReport[] reports) {
      hudFragment.updateEncoderStatistics(reports);
    }

    @Override
    public void onDataResponse(String data) {
      onDataChannelString(data);
    }

    @Override
    public void onError(String errorMessage) {
      disconnectWithErrorMessage(errorMessage);
    }
  };
 }
