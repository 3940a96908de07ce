/*
 * Switches one fragment container between the status screen, the camera preview and the lock
 * screen, and starts or stops the camera according to the operation mode stored in AppSettings.
 * Modes 0 and 2 go through CameraService. Mode 1 runs a CameraThread owned by this activity. It is
 * reached by local broadcasts that this activity's own receiver turns into thread starts, stops
 * and handler messages, so the same broadcast path works whoever sends it. Camera state is read
 * from the static CameraStates, and every state broadcast refreshes the status fragment and may
 * open a preview that waited for the camera to be released. The thread outlives configuration
 * changes through the non-configuration instance and is stopped only when the activity really
 * finishes.
 */
package cz.renrotix.securitycamera.camera;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import cz.renrotix.securitycamera.R;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.entree.DecideActivity;
import cz.renrotix.securitycamera.entree.ScreenSlideActivity;
import cz.renrotix.securitycamera.utils.AboutActivity;
import cz.renrotix.securitycamera.utils.HelpActivity;
import unnamed.CamStatusFragment;
import unnamed.CameraPreviewFragment;
import unnamed.CameraStates;
import unnamed.CameraThread;
import unnamed.LocalizedActivity;
import unnamed.LockScreenFragment;
import unnamed.Log2;
import unnamed.PermissionUtils;
import androidx.activity.EdgeToEdge;

/**
 * Camera home: hosts the status screen (with the drawer), the preview and the lock screen, and
 * starts or stops the camera in the current operation mode (0 service, 1 app, 2 mixed).
 */
public class CamStatusActivity extends LocalizedActivity
        implements CamStatusFragment.CamStatusFragmentEvents, LockScreenFragment.LockScreenFragmentEvents {

    /**
     * Fragment tags used to find the current screen again; showFragment replaces the whole
     * container, so at most one of the three is added at any time.
     */
    private static final String TAG_STATUS = "CAM_STATUS_FRAGMENT";
    private static final String TAG_PREVIEW = "CAM_PREVIEW_FRAGMENT";
    private static final String TAG_LOCK = "CAM_LOCK_FRAGMENT";

    /**
     * Dialog positions of the language picker, in order; the entry that isEmpty() is shown with
     * the default-language text and the others by their own locale name, and the chosen string is
     * what setLanguagePref stores.
     */
    private static final String[] LANGUAGES = {"", "en", "cs"};

    /** camera thread of operation mode 1 (runs inside this activity) */
    private CameraThread cameraThread;
    /**
     * Guards registerLocalReceiver and unregisterLocalReceiver so a second call of either does
     * nothing instead of registering twice or unregistering an absent receiver.
     */
    private boolean isReceiverRegistered;
    /** the camera was running when the preview was asked for; it is started again after it */
    private boolean restartAfterPreview;
    /**
     * Set by showPreviewScreen when the camera still holds the chip; the receiver clears it and
     * opens the preview at the first state broadcast that finds thread state 0.
     */
    private boolean previewPending;
    /**
     * Kept so the dialog can be replaced by a newer message and dismissed in onDestroy, before the
     * window that shows it goes away.
     */
    private AlertDialog noRtdbMonitorsDialog;

    /**
     * Registered in onCreate and unregistered only in onDestroy, so it also reacts while the
     * activity is stopped; LocalBroadcastManager delivers on the main thread, so fields are
     * touched only from there.
     */
    private final BroadcastReceiver camStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without an action has nothing to match in the switch and is ignored.
            if (action == null) {
                return;
            }
            switch (action) {
                // Any of these four status events may mean the thread state changed, so all of
                // them share the pending-preview check and the status refresh.
                case "cz.renrotix.securitycamera.broadcastCameraServiceNewStatus":
                case "cz.renrotix.securitycamera.broadcastCameraState":
                case "cz.renrotix.securitycamera.broadcastLowMemoryTakePicture":
                case "cz.renrotix.securitycamera.broadcastCameraBlockBlocked":
                    if (previewPending && CameraStates.getCameraThreadState() == 0) {
                        previewPending = false;
                        showFragment(CameraPreviewFragment.create(), TAG_PREVIEW);
                    }
                    // The status fragment is absent while the preview or the lock screen replaces
                    // it; then only the pending-preview part runs.
                    CamStatusFragment statusFragment = getStatusFragment();
                    if (statusFragment != null) {
                        statusFragment.showState();
                    }
                    break;
                case "cz.renrotix.securitycamera.broadcastCamStatusStartApp":
                    // mixed mode: the service is started from the activity, which may use the camera
                    CameraService.startCameraApp(CamStatusActivity.this, intent.getBooleanExtra("startWithThread", false), true);
                    break;
                case "cz.renrotix.securitycamera.broadcastStartCamStatusCameraThread":
                    // Reaches the thread start only when the operation mode is 1;
                    // startCameraThread returns at once in the other modes.
                    startCameraThread();
                    break;
                case "cz.renrotix.securitycamera.broadcastStopCamStatusCameraThread":
                    stopCameraThread();
                    break;
                case "cz.renrotix.securitycamera.broadcastStopCameraAppThreadFinished":
                    // A thread that still runs keeps its reference, so a late finish broadcast
                    // cannot drop a thread that is still working.
                    if (cameraThread != null && !cameraThread.isAlive()) {
                        cameraThread = null;
                    }
                    break;
                case "cz.renrotix.securitycamera.broadcastCameraOrderIn":
                    // orders reach the thread of this activity only in operation mode 1
                    if (cameraThread != null && cameraThread.isAlive() && cameraThread.getHandler() != null
                            && CameraStates.getTimeToFinishValue() == 0) {
                        // A nonzero finish value means stopCameraThread already asked the thread
                        // to quit, so orders that arrive while it ends are dropped; malformed JSON
                        // is logged and dropped as well.
                        try {
                            String order = intent.getStringExtra("cz.renrotix.securitycamera.jsonData");
                            if (order != null) {
                                // Message 3 carries the parsed order as its obj; the thread's
                                // handler is the only consumer of it here.
                                Message msg = cameraThread.getHandler().obtainMessage(3);
                                msg.obj = new JSONObject(order);
                                cameraThread.getHandler().sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            Log2.rootTree.e(e, "Wrong JSON format %s", e.getMessage());
                        }
                    }
                    break;
                case "cz.renrotix.securitycamera.broadcastLetDisplayShine":
                    LockScreenFragment lock = (LockScreenFragment) getSupportFragmentManager().findFragmentByTag(TAG_LOCK);
                    boolean shine = intent.getBooleanExtra("letDisplayShine", false);
                    // With a lock screen that has its view, the torch is switched directly; if the
                    // lock fragment is added but has no view yet, showLockScreen returns without a
                    // new fragment, and a false flag without a lock screen does nothing.
                    if (lock != null && lock.isViewCreated()) {
                        lock.setDisplayAsTorch(shine);
                    } else if (shine) {
                        // the lock screen shows the torch when it resumes
                        showLockScreen();
                    }
                    break;
                case "cz.renrotix.securitycamera.broadcastCameraCloseApp":
                    Log2.rootTree.d("Received broadcast to close app");
                    // finish makes isFinishing true, so onDestroy then stops the activity's camera
                    // thread as well.
                    finish();
                    break;
                default:
                    // broadcastDummyMsgCamStatus only tells the service this activity is running
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enabled before super.onCreate so the window is drawn edge to edge from the first frame.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_status2);
        // a recreated activity takes over the camera thread of operation mode 1
        cameraThread = (CameraThread) getLastCustomNonConfigurationInstance();
        // Registered before any fragment is shown, so state broadcasts sent while the first screen
        // is built are not missed.
        registerLocalReceiver();

        // Only a fresh start adds the status fragment and starts the service; after recreation the
        // fragment manager restores the shown screen and the camera is left running as it was.
        if (savedInstanceState == null) {
            showFragment(CamStatusFragment.create(), TAG_STATUS);
            Intent intent = getIntent();
            // mixed mode: the activity starts the service; without the extra (start from
            // MainActivity or after boot) the thread starts only if the camera did not finish correctly
            if (intent != null && AppSettings.getInstance(this).getCameraOperationMode() == 2) {
                CameraService.startCameraApp(this, intent.getBooleanExtra("startWithThread", false), true);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed here because its window belongs to this activity.
        if (noRtdbMonitorsDialog != null && noRtdbMonitorsDialog.isShowing()) {
            noRtdbMonitorsDialog.dismiss();
        }
        // the camera of operation mode 1 lives only as long as this activity
        if (isFinishing()) {
            // On a configuration change isFinishing is false and the thread is handed to the new
            // instance through onRetainCustomNonConfigurationInstance instead.
            stopCameraThread();
        }
        unregisterLocalReceiver();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Read back in onCreate with getLastCustomNonConfigurationInstance; null when no thread of
        // mode 1 exists.
        return cameraThread;
    }

    @Override
    public void onBackPressed() {
        // Back is handled in a fixed order: an open drawer closes first, then a visible preview is
        // left, then a visible lock screen swallows the press, and only then the activity is left.
        CamStatusFragment statusFragment = getStatusFragment();
        if (statusFragment != null && statusFragment.isVisible() && statusFragment.closeDrawer()) {
            return;
        }
        Fragment preview = getSupportFragmentManager().findFragmentByTag(TAG_PREVIEW);
        if (preview != null && preview.isVisible()) {
            // Leaving the preview with back does the same as the preview's own finish: the status
            // screen returns and the camera restarts if it ran before.
            onPreviewFragmentFinished();
            return;
        }
        Fragment lock = getSupportFragmentManager().findFragmentByTag(TAG_LOCK);
        if (lock != null && lock.isVisible()) {
            // the lock screen is left only with the slider
            return;
        }
        super.onBackPressed();
    }

    private void registerLocalReceiver() {
        if (isReceiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("cz.renrotix.securitycamera.broadcastCameraServiceNewStatus");
        filter.addAction("cz.renrotix.securitycamera.broadcastCameraState");
        filter.addAction("cz.renrotix.securitycamera.broadcastLowMemoryTakePicture");
        filter.addAction("cz.renrotix.securitycamera.broadcastCameraBlockBlocked");
        filter.addAction("cz.renrotix.securitycamera.broadcastCamStatusStartApp");
        // The dummy action falls into the default branch of the receiver and has no effect here.
        filter.addAction("cz.renrotix.securitycamera.broadcastDummyMsgCamStatus");
        filter.addAction("cz.renrotix.securitycamera.broadcastStartCamStatusCameraThread");
        filter.addAction("cz.renrotix.securitycamera.broadcastStopCamStatusCameraThread");
        filter.addAction("cz.renrotix.securitycamera.broadcastStopCameraAppThreadFinished");
        filter.addAction("cz.renrotix.securitycamera.broadcastCameraOrderIn");
        filter.addAction("cz.renrotix.securitycamera.broadcastLetDisplayShine");
        filter.addAction("cz.renrotix.securitycamera.broadcastCameraCloseApp");
        LocalBroadcastManager.getInstance(this).registerReceiver(camStatusReceiver, filter);
        isReceiverRegistered = true;
    }

    private void unregisterLocalReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(camStatusReceiver);
            isReceiverRegistered = false;
        }
    }

    /**
     * replace removes the current screen; commitAllowingStateLoss lets broadcasts switch screens
     * even after onSaveInstanceState, at the price that such a switch may not be restored.
     */
    private void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.cam_status_fragment_container, fragment, tag)
                .commitAllowingStateLoss();
    }

    private CamStatusFragment getStatusFragment() {
        return (CamStatusFragment) getSupportFragmentManager().findFragmentByTag(TAG_STATUS);
    }

    /**
     * Brightness goes back to the system value first, because the lock screen may have raised it
     * for the torch; a new status fragment is always created.
     */
    private void showStatusScreen() {
        setDisplayBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        showFragment(CamStatusFragment.create(), TAG_STATUS);
    }

    // ---------------------------------------------------------------- camera on / off

    private boolean isCameraRunning() {
        // States 1 and 2 count as running; 0 is off and 3 is ending, so a camera that is already
        // stopping is not restarted after a preview.
        int state = CameraStates.getCameraThreadState();
        return state == 1 || state == 2;
    }

    /**
     * Mode 0 starts the service with the thread, mode 2 uses the mixed start, and any other value
     * sends the start broadcast, which the receiver passes to startCameraThread, where only mode 1
     * is acted on.
     */
    private void startCamera() {
        int operationMode = AppSettings.getInstance(this).getCameraOperationMode();
        if (operationMode == 0) {
            CameraService.startCameraApp(this, true, true);
        } else if (operationMode == 2) {
            CameraService.startCameraAppModeMixed(this, true);
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cz.renrotix.securitycamera.broadcastStartCamStatusCameraThread"));
        }
    }

    /**
     * The mode is a parameter so the service-mode dialog can stop the camera with the old mode
     * before it stores the new one.
     */
    private void stopCamera(int operationMode) {
        if (operationMode == 0 || operationMode == 2) {
            CameraService.stopCameraAppSoft(this);
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cz.renrotix.securitycamera.broadcastStopCamStatusCameraThread"));
        }
    }

    /**
     * A thread that is alive is reused, so repeated start broadcasts create no second camera
     * thread.
     */
    private void startCameraThread() {
        if (AppSettings.getInstance(this).getCameraOperationMode() != 1) {
            return;
        }
        if (cameraThread == null || !cameraThread.isAlive()) {
            Log2.rootTree.d("Starting camera thread of the activity");
            // The finish value is reset before the thread starts, so the receiver forwards orders
            // to the new thread again.
            CameraStates.setTimeToFinishValue(0);
            cameraThread = new CameraThread(this);
            cameraThread.start();
        }
    }

    private void stopCameraThread() {
        // Without a live thread that has a handler, nothing is sent and no state is changed.
        if (cameraThread != null && cameraThread.isAlive() && cameraThread.getHandler() != null) {
            Log2.rootTree.d("Sending QUIT to camera thread of the activity");
            // the finish value keeps the (absent) service alive: bit 0x10
            CameraStates.setTimeToFinishValue(1 | 0x10);
            // State 3 is set before the quit message, so onSwitchClick ignores taps until the
            // thread reports its end.
            CameraStates.setCameraThreadState(getApplicationContext(), 3);
            // Message 0 asks the thread's handler to quit.
            cameraThread.getHandler().sendEmptyMessage(0);
        }
    }

    /**
     * Decides by the current thread state: 0 starts the camera, 1 or 2 stops it in the current
     * mode.
     */
    public void onSwitchClick() {
        int state = CameraStates.getCameraThreadState();
        Log2.rootTree.d("Switch clicked, camera state %d", state);
        if (state == 0) {
            startCamera();
        } else if (state == 1 || state == 2) {
            stopCamera(AppSettings.getInstance(this).getCameraOperationMode());
        }
        // state 3 (ending): wait for the thread to finish
    }

    /** Sends a settings change to the camera thread as a newCameraConfig order. */
    public void commandToCamera(JSONObject newConfig) {
        // Example: newConfig {"a":1} is broadcast as
        // {"objType":"newCameraConfig","newConfig":{"a":1}} in the jsonData extra; in mode 1 the
        // receiver forwards it as message 3 to the thread.
        try {
            JSONObject order = new JSONObject();
            order.put("objType", "newCameraConfig");
            order.put("newConfig", newConfig);
            Intent intent = new Intent("cz.renrotix.securitycamera.broadcastCameraOrderIn");
            intent.putExtra("cz.renrotix.securitycamera.jsonData", order.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (JSONException e) {
            Log2.rootTree.e(e, "Cannot compose camera command: %s", e.getMessage());
        }
    }

    // ---------------------------------------------------------------- preview

    public void showPreviewScreen() {
        // Taken before the camera is stopped; in state 3 it is false, the else branch still runs
        // and the preview opens once state 0 is broadcast.
        restartAfterPreview = isCameraRunning();
        if (CameraStates.getCameraThreadState() == 0) {
            showFragment(CameraPreviewFragment.create(), TAG_PREVIEW);
        } else {
            // the camera chip is released first; the preview opens when the state is 0
            Toast.makeText(this, R.string.cam_status_opening_preview, Toast.LENGTH_SHORT).show();
            previewPending = true;
            stopCamera(AppSettings.getInstance(this).getCameraOperationMode());
        }
    }

    public void onPreviewFragmentFinished() {
        // Shown before the restart, so the status fragment is back in place when the camera's
        // state broadcasts arrive.
        showStatusScreen();
        if (restartAfterPreview) {
            restartAfterPreview = false;
            startCamera();
        }
    }

    @Override
    public void onCamStatusSystemBarsRequest() {
        // The status screen shows the system bars; the preview and lock screen hide them and let a
        // swipe show them briefly.
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.show(WindowInsetsCompat.Type.systemBars());
    }

    @Override
    public void onLockScreenFragmentSystemBarsRequest() {
        onPreviewFragmentSystemBarsRequest();
    }

    public void onPreviewFragmentSystemBarsRequest() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * The preview is looked up by tag when the dialog is closed, as it may have been replaced
     * meanwhile; a pick sends (1, index) and a cancel sends (0, 0).
     */
    public void showPreviewCameraSwitchDialog(CharSequence[] entries, int checkedItem) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.pref_cam_no_dialog)
                .setSingleChoiceItems(entries, checkedItem, (dialog, which) -> {
                    dialog.dismiss();
                    CameraPreviewFragment preview = (CameraPreviewFragment) getSupportFragmentManager().findFragmentByTag(TAG_PREVIEW);
                    if (preview != null) {
                        preview.onDialogChangeCamera(1, which);
                    }
                })
                .setOnCancelListener(dialog -> {
                    CameraPreviewFragment preview = (CameraPreviewFragment) getSupportFragmentManager().findFragmentByTag(TAG_PREVIEW);
                    if (preview != null) {
                        preview.onDialogChangeCamera(0, 0);
                    }
                })
                .show();
    }

    /**
     * Same flow as the camera switch dialog: a picked resolution sends (1, index) to the preview
     * and a cancel sends (0, 0).
     */
    public void showPreviewChangeMpxDialog(CharSequence[] entries, int checkedItem) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.cam_preview_resolution)
                .setSingleChoiceItems(entries, checkedItem, (dialog, which) -> {
                    dialog.dismiss();
                    CameraPreviewFragment preview = (CameraPreviewFragment) getSupportFragmentManager().findFragmentByTag(TAG_PREVIEW);
                    if (preview != null) {
                        preview.onDialogChangeMpx(1, which);
                    }
                })
                .setOnCancelListener(dialog -> {
                    CameraPreviewFragment preview = (CameraPreviewFragment) getSupportFragmentManager().findFragmentByTag(TAG_PREVIEW);
                    if (preview != null) {
                        preview.onDialogChangeMpx(0, 0);
                    }
                })
                .show();
    }

    // ---------------------------------------------------------------- lock screen

    public void showLockScreen() {
        Fragment lock = getSupportFragmentManager().findFragmentByTag(TAG_LOCK);
        Fragment preview = getSupportFragmentManager().findFragmentByTag(TAG_PREVIEW);
        // The lock screen never replaces the preview and is never added twice; otherwise it
        // replaces the status screen.
        if ((lock != null && lock.isAdded()) || (preview != null && preview.isAdded())) {
            return;
        }
        showFragment(LockScreenFragment.create(), TAG_LOCK);
    }

    public void onAfterUnlockScreen() {
        // Clearing keep-screen-on and the brightness reset in showStatusScreen together undo the
        // torch state of the lock screen.
        onTorchDisplay(false);
        showStatusScreen();
    }

    /**
     * The value is written into the window attributes; BRIGHTNESS_OVERRIDE_NONE hands brightness
     * back to the system.
     */
    public void setDisplayBrightness(float value) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = value;
        getWindow().setAttributes(params);
    }

    /** The display shines as a torch: it must stay on. */
    public void onTorchDisplay(boolean on) {
        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // ---------------------------------------------------------------- info boxes

    public void showBatteryOptimizationInfo() {
        // When no settings screen handles the intent, only a log entry is written.
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log2.rootTree.e("Cannot open battery optimization settings");
        }
    }

    public void requestEssentialPermissions() {
        // Permissions are asked only when some are missing, with request code 89.
        List<String> essentialPerms = PermissionUtils.getCameraMissingEssentialsPermissions(this);
        if (!essentialPerms.isEmpty()) {
            PermissionUtils.askForPermissions(this, essentialPerms.toArray(new String[0]), 89);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked: every permission result refreshes the status fragment,
        // if it is shown.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CamStatusFragment statusFragment = getStatusFragment();
        if (statusFragment != null) {
            statusFragment.showState();
        }
    }

    public void showOverlayPermissionInfo(boolean withCancel) {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("cz.renrotix.securitycamera.helpTitle", getString(R.string.cam_status_missing_overlay_title));
        // Three texts: with a direct route to the overlay permission, with only the app settings,
        // or with neither; in the last case there is nothing to open, so the cancel button is
        // forced off.
        if (PermissionUtils.canNavigateToOverlayPermission(this)) {
            intent.putExtra("cz.renrotix.securitycamera.helpText", getString(R.string.cam_status_missing_overlay_text1) + getString(R.string.cam_status_missing_overlay_text2a));
        } else if (PermissionUtils.canNavigateToAppSettings(this)) {
            intent.putExtra("cz.renrotix.securitycamera.helpText", getString(R.string.cam_status_missing_overlay_text1) + getString(R.string.cam_status_missing_overlay_text2b));
        } else {
            intent.putExtra("cz.renrotix.securitycamera.helpText", getString(R.string.cam_status_missing_overlay_text1) + getString(R.string.cam_status_missing_overlay_text2c));
            withCancel = false;
        }
        intent.putExtra("cz.renrotix.securitycamera.helpCancelBtn", withCancel);
        startActivityForResult(intent, 92);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed help screen of request 92 leads on: the overlay permission screen is
        // tried first and the app settings are opened when that returns false.
        if (requestCode == 92 && resultCode == RESULT_OK) {
            if (!PermissionUtils.openOverlayPermissions(this)) {
                PermissionUtils.openAppSettings(this);
            }
        }
    }

    public void showPersonalInfoScreen() {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("cz.renrotix.securitycamera.helpTitle", getString(R.string.two_lines, getString(R.string.personal_data_disclosure_title1), getString(R.string.personal_data_disclosure_title2)));
        intent.putExtra("cz.renrotix.securitycamera.helpText", getString(R.string.personal_data_disclosure_text));
        intent.putExtra("cz.renrotix.securitycamera.helpCancelBtn", false);
        startActivity(intent);
    }

    public void showNoRtdbMonitorsInfo(String message) {
        // An earlier message is dismissed first, so only the newest dialog is on screen and kept
        // in the field.
        hideNoRtdbMonitorsInfo();
        noRtdbMonitorsDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void hideNoRtdbMonitorsInfo() {
        if (noRtdbMonitorsDialog != null && noRtdbMonitorsDialog.isShowing()) {
            noRtdbMonitorsDialog.dismiss();
        }
        noRtdbMonitorsDialog = null;
    }

    public void openInBrowser(String url) {
        try {
            // A missing browser is only logged; startAppUpdate relies on this for its fallback.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log2.rootTree.e("No browser for %s", url);
        }
    }

    /**
     * Asks Play (in-app updates) for an update; one that is available is recorded in CameraStates
     * with the time Play has known it, and the status screen shows it again.
     */
    public void checkForAppUpdate() {
        AppUpdateManagerFactory.create(this).getAppUpdateInfo()
                .addOnSuccessListener(this, info -> {
                    if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) return;
                    // Staleness may be null; it then counts as 0 days and the time is now.
                    // Example: 3 days gives now minus 259,200,000 ms.
                    Integer days = info.clientVersionStalenessDays();
                    CameraStates.setAppUpdateAvailable(String.valueOf(info.availableVersionCode()),
                            System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days == null ? 0 : days));
                    CamStatusFragment statusFragment = getStatusFragment();
                    if (statusFragment != null) {
                        statusFragment.showState();
                    }
                })
                .addOnFailureListener(this, e -> Log2.rootTree.d("App update check failed: %s", e.getMessage()));
    }

    public void startAppUpdate() {
        try {
            // The store app is tried first; without it the store's web page opens through
            // openInBrowser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            openInBrowser("https://play.google.com/store/apps/details?id=" + getPackageName());
        }
    }

    // ---------------------------------------------------------------- drawer items

    public void showDarkModeDialog() {
        // Dialog positions map to night modes through this array. Example: a stored MODE_NIGHT_YES
        // checks position 2; a stored value not in the array checks position 0.
        final int[] modes = {AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES};
        CharSequence[] items = {getString(R.string.navig_dark_mode_dialog_default),
                getString(R.string.navig_dark_mode_dialog_light), getString(R.string.navig_dark_mode_dialog_dark)};
        int current = AppSettings.getInstance(this).getPreferredDarkMode();
        int checked = 0;
        for (int i = 0; i < modes.length; i++) {
            if (modes[i] == current) checked = i;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.navig_dark_mode_dialog_title)
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    dialog.dismiss();
                    AppSettings.getInstance(this).setPreferredDarkMode(modes[which]);
                    // The choice is stored for later starts and applied to the running app at
                    // once.
                    AppCompatDelegate.setDefaultNightMode(modes[which]);
                })
                .show();
    }

    public void showLanguageDialog() {
        CharSequence[] items = new CharSequence[LANGUAGES.length];
        String current = AppSettings.getInstance(this).getLanguagePref();
        int checked = 0;
        // Each language is named in its own locale; when the stored preference matches no entry,
        // position 0 is checked.
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].isEmpty()) {
                items[i] = getString(R.string.navig_language_default);
            } else {
                Locale locale = new Locale(LANGUAGES[i]);
                items[i] = locale.getDisplayLanguage(locale);
            }
            if (LANGUAGES[i].equals(current)) checked = i;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.navig_language)
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    dialog.dismiss();
                    // Picking the current language does nothing; another one is stored first,
                    // because the recreated activity reads it.
                    if (!LANGUAGES[which].equals(AppSettings.getInstance(this).getLanguagePref())) {
                        AppSettings.getInstance(this).setLanguagePref(LANGUAGES[which]);
                        // attachBaseContext applies the language
                        recreate();
                    }
                })
                .show();
    }

    public void showStartOnBootDialog() {
        final AppSettings appSettings = AppSettings.getInstance(this);
        // A one-element array, so the listener can change the pending choice; it is written only
        // when OK is pressed, and cancel keeps the old value.
        boolean[] checked = {appSettings.isStartAfterBoot()};
        new AlertDialog.Builder(this)
                .setTitle(R.string.navig_cam_start_on_boot_dialog_title)
                .setMultiChoiceItems(new CharSequence[]{getString(R.string.navig_cam_start_on_boot)}, checked,
                        (dialog, which, isChecked) -> checked[0] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> appSettings.setStartAfterBoot(checked[0]))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void showServiceModeDialog() {
        final AppSettings appSettings = AppSettings.getInstance(this);
        // The item positions are the operation modes 0, 1 and 2, so the stored mode is also the
        // checked position.
        CharSequence[] items = {"Service", "Application", "Mixed"};
        final int oldMode = appSettings.getCameraOperationMode();
        new AlertDialog.Builder(this)
                .setTitle(R.string.navig_cam_service_mode_dialog_title)
                .setSingleChoiceItems(items, oldMode, (dialog, which) -> {
                    dialog.dismiss();
                    if (which == oldMode) {
                        return;
                    }
                    // A running camera is stopped with the old mode, the new mode is stored, and
                    // after 3000 ms startCamera reads the new mode from settings; a camera that
                    // was off stays off.
                    boolean wasRunning = isCameraRunning();
                    if (wasRunning) {
                        stopCamera(oldMode);
                    }
                    appSettings.setCameraOperationMode(which);
                    Toast.makeText(this, R.string.navig_cam_service_mode_progress, Toast.LENGTH_SHORT).show();
                    if (wasRunning) {
                        getWindow().getDecorView().postDelayed(this::startCamera, 3000);
                    }
                })
                .show();
    }

    public void changeToMonitor() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.cam_menu_change_to_monitor)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The service is stopped hard before the monitor setup starts; the cleared
                    // task leaves no camera screen behind.
                    CameraService.stopCameraAppHard(this);
                    Intent intent = new Intent(this, DecideActivity.class);
                    intent.putExtra("startModeChange", 2);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void offerLogout() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.cam_menu_logout_confirm)
                .setPositiveButton(R.string.navig_logout_btn, (dialog, which) -> {
                    Toast.makeText(this, R.string.cam_status_logout_progress, Toast.LENGTH_SHORT).show();
                    // Both the service and this activity's thread are stopped before signing out,
                    // so no camera keeps running in any mode.
                    CameraService.stopCameraAppHard(this);
                    stopCameraThread();
                    try {
                        AuthUI.getInstance().signOut(this).addOnCompleteListener(task -> onLogoutComplete(this, task));
                    } catch (Exception ex) {
                        Log2.rootTree.e(ex, "Error signing out: %s", ex.getMessage());
                        // A sign-out that throws still leads to the logout screen, with a null
                        // task.
                        onLogoutComplete(this, null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The task is not read: the mode becomes NOT_DECIDED and the intro screen replaces the task
     * whether the sign-out succeeded or not.
     */
    public static void onLogoutComplete(CamStatusActivity activity, Task task) {
        Log2.rootTree.d("Logout finished, mode set NOT_DECIDED, starting ScreenSlideActivity");
        AppSettings.getInstance(activity).setIAm(AppSettings.MODE_NOT_DECIDED);
        Intent intent = new Intent(activity, ScreenSlideActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public void showAboutScreen() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void sendFeedbackEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@vendor-site.example"));
        // The subject carries the app name, device model and Android release; a missing mail app
        // is only logged.
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")");
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.navig_choose_email_app)));
        } catch (ActivityNotFoundException e) {
            Log2.rootTree.e("No e-mail app");
        }
    }

    public void showWebHelpFAQs() {
        openInBrowser("https://vendor-site.example/help/faq.html");
    }
}
