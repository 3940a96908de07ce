/*
 * Shows a camera's latest snapshot full screen, first from a small image file on the device and
 * then from a larger public copy once one exists for the same timestamp. The camera id, timestamp,
 * UTC offset and flags come from the launching intent or from saved state; onResume registers a
 * local broadcast receiver, draws the small image and sets the download button, and onPause undoes
 * the registration. Tapping download sends a JSON request through NetWheel, sets a waiting flag
 * kept in AppSettings and animates the button until a broadcast reports the large image ready or
 * failed. Large images are decoded on a worker thread, downsampled to fit a share of free RAM, and
 * passed back to the UI thread with their EXIF rotation. Tapping the image toggles an immersive
 * mode that hides the toolbar, shadows and buttons.
 */
package cz.renrotix.securitycamera.monitor;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.appbar.MaterialToolbar;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;
import cz.renrotix.securitycamera.utils.RotateLayout;
import cz.renrotix.securitycamera.utils.TouchImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import unnamed.CameraEventReceiver;
import unnamed.CameraUtils;
import unnamed.DeviceInfo;
import unnamed.DialogHost;
import unnamed.InfoDialog;
import androidx.core.view.ViewCompat;
import androidx.core.graphics.Insets;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.LocalizedActivity;
import unnamed.Log2;
import androidx.activity.OnBackPressedCallback;
import unnamed.PermissionUtils;
import cz.renrotix.securitycamera.R;
import unnamed.StringResources;
import androidx.activity.EdgeToEdge;

/**
 * Of the DialogHost callbacks only onDialogOkResult does anything, continuing the storage
 * permission request after the rationale dialog.
 */
public class PreviewHotActivity extends LocalizedActivity implements DialogHost {
    private MaterialToolbar topAppBar;
    private String cameraId;
    private String hotImageTs;
    private CameraEventReceiver toastInformator;
    private boolean isShared;
    /**
     * Demo cameras keep the download button but its click only shows a toast.
     */
    private boolean isDemo;
    /**
     * Decides whether the download button exists at all; animatedDownloadDrawable is created only
     * when this is true, and every start or stop of it goes through the click listener or through
     * showDownloadButton after its isOnAndOnline check.
     */
    private boolean isOnAndOnline;

    // full hot image downloading
    private boolean downloadAnimating;
    /**
     * Guards startDownloadAnimation and downloadNoAnimation against repeated calls, and is also
     * what keeps downloadAnimStart restarting the drawable.
     */
    private ImageButton downloadButton;

    private TouchImageView touchImageView;
    private TextView textDateTime;
    /**
     * Subtracted directly from a millisecond time in updateDescription, so it is treated as
     * milliseconds; defaults to 0 when absent.
     */
    private int utcOffset;
    private boolean immersive;
    private View btnsContainer;
    /**
     * Width of the small image, filled by the bounds-only decode in showImage and stays 0 if that
     * file was missing; loadLargeImage gives up when the downsampled large image would be no wider
     * than this.
     */
    private int smallImageWidth;

    /**
     * One-shot flag: true on a fresh create, false after a restore, and cleared by the first
     * onResume that acts on it.
     */
    private boolean resumeAskPermissions;

    private static final String STATE_IMMERSIVE = "StateImmersive";

    private AnimatedVectorDrawableCompat animatedDownloadDrawable;

    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Besides preventing double registration, this is true only between onResume and onPause, and
     * handleImmersiveToggle uses it to ignore taps outside that window.
     */
    private boolean isReceiverRegistered = false;

    /**
     * The large-image waiting flag read and written through this object takes no camera id, so one
     * flag covers every camera.
     */
    private AppSettings gNotifier;

    /**
     * ENABLED and DISABLED change only enabled state and alpha; VISIBLE, INVISIBLE and PROGRESS
     * change visibility, animation and listener, and only for a camera that is on and online.
     */
    public enum ButtonState {
        ENABLED, DISABLED, VISIBLE, INVISIBLE, PROGRESS
    }

    private final View.OnClickListener onShareBtnClicked =
            view -> onClickShare();

    /**
     * Removes its own listener before sending so further taps can't send more requests while the
     * animation runs; showDownloadButton(VISIBLE) attaches it again after a ready or error
     * broadcast.
     */
    private final View.OnClickListener onDownloadBtnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isDemo) {
                Toast.makeText(getApplicationContext(), StringResources.mon_cam_demo_not_available, Toast.LENGTH_LONG).show();
                return;
            }

            downloadButton.setOnClickListener(null);
            startDownloadAnimation();

            askDownloadLargeImg();
        }
    };

    /**
     * Posted from onAnimationEnd; restarting the drawable while downloadAnimating is true turns
     * the one-pass animation into a loop, and once downloadNoAnimation clears the flag the next
     * end stops the loop.
     */
    private final Runnable downloadAnimStart = new Runnable() {
        @Override
        public void run() {
            if (downloadAnimating) {
                animatedDownloadDrawable.start();
            }
        }
    };

    private final View.OnClickListener onScreenClicked =
            this::handleImmersiveToggle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview_hot);

        topAppBar = findViewById(R.id.preview_hot_toolbar);
        btnsContainer = findViewById(R.id.preview_hot_buttons);
        // Padding for system bars and cutouts is applied by applyToolbarInsets to both the toolbar
        // and the button row.
        ViewCompat.setOnApplyWindowInsetsListener(topAppBar, this::applyToolbarInsets);
        setSupportActionBar(topAppBar);
        topAppBar.setNavigationOnClickListener(this::handleNavigationClick);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        CameraUtils.setSystemBarsTranslucent(getWindow(), true);
        CameraUtils.setSystemBarsLightText(getWindow(), true);

        // Created once here, then registered in onResume and unregistered in onPause, so
        // broadcasts arriving while paused are not seen; showImage re-checks for the large file on
        // the next resume instead.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log2.rootTree.d("Broadcasting received: %s", intent.getAction());

                String cameraId = intent.getStringExtra("cz.renrotix.securitycamera.cameraId");
                String action = intent.getAction();

                // An intent without an action matches neither branch and is ignored early.
                if (action == null) {
                    return;
                }

                if (action.equals("cz.renrotix.securitycamera.broadcastFullHotImage")) {
                    fullHotImageReady(cameraId, intent.getStringExtra("cz.renrotix.securitycamera.timeStamp"));
                    return;
                }

                if (action.equals("cz.renrotix.securitycamera.broadcastFullHotImageError")) {
                    fullHotImageError(cameraId);
                }
            }
        };

        toastInformator = new CameraEventReceiver(this);

        gNotifier = AppSettings.getInstance(this);

        // Restored state takes precedence over the intent so values survive recreation; the keys
        // must match those in onSaveInstanceState, and defaults are offset 0, shared true, online
        // false and demo false.
        if (savedInstanceState != null) {
            cameraId = savedInstanceState.getString("cz.renrotix.securitycamera.cameraId");
            hotImageTs = savedInstanceState.getString("cz.renrotix.securitycamera.timeStamp");
            utcOffset = savedInstanceState.getInt("cz.renrotix.securitycamera.utcOffset", 0);
            isShared = savedInstanceState.getBoolean("cz.renrotix.securitycamera.cameraIsShared", true);
            isOnAndOnline = savedInstanceState.getBoolean("cz.renrotix.securitycamera.cameraOnAndOnline", false);
            isDemo = savedInstanceState.getBoolean("cameraIsDemo", false);

        } else {
            Intent intent = getIntent();
            cameraId = intent.getStringExtra("cz.renrotix.securitycamera.cameraId");
            hotImageTs = intent.getStringExtra("cz.renrotix.securitycamera.timeStamp");
            utcOffset = intent.getIntExtra("cz.renrotix.securitycamera.utcOffset", 0);
            isShared = intent.getBooleanExtra("cz.renrotix.securitycamera.cameraIsShared", true);
            isOnAndOnline = intent.getBooleanExtra("cz.renrotix.securitycamera.cameraOnAndOnline", false);
            isDemo = intent.getBooleanExtra("cameraIsDemo", false);
        }

        // listener for clicking the share button
        ImageButton shareButton = findViewById(R.id.preview_hot_btn_share);
        shareButton.setOnClickListener(onShareBtnClicked);

        //---&--- Download large image
        downloadButton = findViewById(R.id.preview_hot_btn_download);
        downloadAnimating = false;
        // When the camera is not on and online, the button is hidden, gets no listener and the
        // animated drawable stays null.
        if (isOnAndOnline) {
            animatedDownloadDrawable = AnimatedVectorDrawableCompat.create(this, R.drawable.ic_download_anim);
            downloadButton.setImageDrawable(animatedDownloadDrawable);
            animatedDownloadDrawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    // Posts instead of restarting inside the callback; downloadAnimStart then
                    // decides from downloadAnimating whether to run another pass.
                    downloadButton.post(downloadAnimStart);
                }
            });
            downloadButton.setOnClickListener(onDownloadBtnClicked);
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            downloadButton.setVisibility(View.INVISIBLE);
        }
        //---&---

        // default immersive mode is off
        immersive = false;

        // if we obtain savedInstanceState, we do not ask for permission again
        resumeAskPermissions = true;

        // A restored activity keeps its immersive value and skips the permission prompt that
        // onResume would otherwise show.
        if (savedInstanceState != null) {
            immersive = savedInstanceState.getBoolean(STATE_IMMERSIVE);
            resumeAskPermissions = false;
        }

        // click on image should switch imersive mode
        touchImageView = findViewById(R.id.mon_preview_image);
        touchImageView.setOnClickListener(onScreenClicked);

        textDateTime = findViewById(R.id.toolbar_preview_text1);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPressed();
            }
        });
    }

    private void handleBackPressed() {
        backPressed();
    }

    private void handleNavigationClick(View v) {
        backPressed();
    }

    /**
     * The first back press while zoomed only animates back to minimum zoom; finishing needs a
     * press at minimum zoom.
     */
    private void backPressed() {
        if (touchImageView.isZoomed()) {
            touchImageView.animateMinZoom();
        } else {
            finish();
        }
    }

    @Override
    public void onDialogOkResult(int resultCode) {
        // 39 is the dialog code passed to InfoDialog in checkWriteStoragePermission, so confirming
        // that rationale dialog goes on to the system permission request.
        if (resultCode == 39) {
            requestWriteStoragePermission();
        }
    }

    @Override
    public void onDialogOkCancelResult(int dialogId, int which) {
    }

    @Override
    public void onBasicListDialogAction(int dialogCode, int selectedItem, int selectedKey, String itemValue) {
    }

    @Override
    public void onDialogListChooseSingleAction(int dialogCode, int code, int key) {
    }

    @Override
    public void onPause() {
        super.onPause();

        View decorView = getWindow().getDecorView();

        // Removes whichever listener onResume installed: the insets listener on Android R and
        // newer, the system UI visibility listener on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            decorView.setOnApplyWindowInsetsListener(null);
        } else {
            decorView.setOnSystemUiVisibilityChangeListener(null);
        }

        // After this isReceiverRegistered is false, which also makes taps on the image stop
        // toggling immersive mode.
        unregisterReceiver();
        toastInformator.unregisterReceiver();

        Log2.rootTree.d("Paused");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 37 is the request code used in requestWriteStoragePermission; the button state is read
        // again from the permission itself, not from grantResults.
        if (requestCode == 37) {
            Log2.rootTree.d("Back from asking for permission");
            updateDownloadButton();

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        registerReceiver();
        toastInformator.registerReceiver();

        // Runs on every resume, so a large image that arrived while paused is found by file lookup
        // even though its broadcast was missed.
        showImage();
        updateDescription();

        // Cleared before asking so the prompt appears at most once per fresh creation, not on
        // every return from the permission dialog.
        if (resumeAskPermissions) {
            resumeAskPermissions = false;
            checkWriteStoragePermission();
        }

        View decorView = getWindow().getDecorView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            decorView.setOnApplyWindowInsetsListener(this::applyWindowInsets);
        } else {
            decorView.setOnSystemUiVisibilityChangeListener(this::handleSystemUiVisibility);
        }

        Log2.rootTree.d("Resumed");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read in onCreate; the camera flags are saved so a recreated activity
        // does not fall back to the intent defaults.
        outState.putString("cz.renrotix.securitycamera.cameraId", cameraId);
        outState.putString("cz.renrotix.securitycamera.timeStamp", hotImageTs);
        outState.putInt("cz.renrotix.securitycamera.utcOffset", utcOffset);

        outState.putBoolean("cz.renrotix.securitycamera.cameraOnAndOnline", isOnAndOnline);
        outState.putBoolean("cz.renrotix.securitycamera.cameraIsShared", isShared);
        outState.putBoolean("cameraIsDemo", isDemo);

        outState.putBoolean(STATE_IMMERSIVE, immersive);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The same check as updateDownloadButton, repeated on every start so a permission changed
        // in system settings is reflected.
        if (PermissionUtils.checkWriteExternalStoragePermission(this)) {
            enableDownloadButton();
        } else {
            Log2.rootTree.d("Permission not allowed");
            disableDownloadButton();
        }

        Log2.rootTree.d("Started");
    }

    private WindowInsetsCompat applyToolbarInsets(View view, WindowInsetsCompat windowInsets) {
        // system bars together with display cutout
        Insets values = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        // The toolbar takes the top and side insets and the button row the bottom and side insets;
        // returning CONSUMED keeps child views from applying them again.
        topAppBar.setPadding(values.left, values.top, values.right, 0);
        btnsContainer.setPadding(values.left, 0, values.right, values.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    private void handleImmersiveToggle(View view) {
        // Taps are ignored outside the resumed state, using registration of the receiver as that
        // signal.
        if (!isReceiverRegistered) {
            return;
        }

        updateImmersiveState(!immersive);
    }

    @TargetApi(Build.VERSION_CODES.R)
    private WindowInsets applyWindowInsets(View view, WindowInsets windowInsets) {
        // The view applies the insets normally first; if the status or navigation bars are visible
        // again, immersive mode is turned off so the toolbar and buttons come back.
        WindowInsets appliedInsets = view.onApplyWindowInsets(windowInsets);
        if (appliedInsets.isVisible(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()))
            updateImmersiveState(false);
        return appliedInsets;
    }

    private void handleSystemUiVisibility(int visibility) {
        // On older versions, while the hide-navigation flag is still set the screen stays
        // immersive; any other change leaves immersive mode.
        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
            return;
        }

        updateImmersiveState(false);
    }

    private void checkWriteStoragePermission() {
        if (PermissionUtils.checkWriteExternalStoragePermission(this)) {
            enableDownloadButton();
        } else {

            // When the system says a rationale should be shown, the info dialog comes first and
            // its OK button leads to requestWriteStoragePermission through onDialogOkResult.
            boolean canAsk = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // explain first why the permission is needed
            if (canAsk) {
                InfoDialog idf = InfoDialog.newInstance(
                        39,
                        null,
                        getString(StringResources.store_file_info)
                );
                idf.show(getSupportFragmentManager(), "MON_WRITE_STORAGE_INFO");

                // otherwise ask for the permission directly
            } else {
                requestWriteStoragePermission();
            }
        }
    }

    private void requestWriteStoragePermission() {
        PermissionUtils.askForPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                37);
    }


    public void disableDownloadButton() {
        // Does nothing if called before onCreate bound the button; a disabled button is shown at
        // 40% alpha.
        if (downloadButton == null) {
            return;
        }

        downloadButton.setEnabled(false);
        downloadButton.setAlpha(.4f);
    }


    public void enableDownloadButton() {
        // Does nothing if called before onCreate bound the button; restores full alpha.
        if (downloadButton == null) {
            return;
        }

        downloadButton.setEnabled(true);
        downloadButton.setAlpha(1f);
    }

    public void updateDownloadButton() {
        if (PermissionUtils.checkWriteExternalStoragePermission(this)) {
            enableDownloadButton();
        } else {
            Log2.rootTree.d("Permission not allowed");
            disableDownloadButton();
        }
    }

    private void registerReceiver() {
        // Only the ready and error actions for the full image are listened for.
        if (!isReceiverRegistered) {
            IntentFilter intFil = new IntentFilter();
            intFil.addAction("cz.renrotix.securitycamera.broadcastFullHotImage");
            intFil.addAction("cz.renrotix.securitycamera.broadcastFullHotImageError");
            LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intFil);

            isReceiverRegistered = true;
            Log2.rootTree.d("Receiver registered");
        }
    }

    private void unregisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
            isReceiverRegistered = false;
            Log2.rootTree.d("Receiver unregistered");
        }
    }

    private void startDownloadAnimation() {
        // Repeated calls do not restart a running animation; the drawable must exist, which holds
        // only for a camera that is on and online.
        if (downloadAnimating) {
            return;
        }

        downloadAnimating = true;
        animatedDownloadDrawable.start();
    }

    private void downloadNoAnimation() {
        // Clearing the flag also ends the loop driven by downloadAnimStart.
        if (!downloadAnimating) {
            return;
        }

        downloadAnimating = false;
        animatedDownloadDrawable.stop();
    }

    // called from broadcast only
    private void fullHotImageReady(String cameraId, String timeStamp) {
        // check if the image is for the current camera
        if (!this.cameraId.equals(cameraId)) {
            // not editing UI
            return;
        }

        // Broadcasts for other cameras are ignored; a ready image with a different timestamp only
        // resets the button so this snapshot can still be requested.
        Log2.rootTree.d("Full hot image downloaded");

        // the downloaded image belongs to another timestamp
        if (!hotImageTs.equals(timeStamp)) {
            // enable button
            showDownloadButton(ButtonState.VISIBLE);
            return;
        }

        // The public file name is derived from the timestamp, which here equals hotImageTs; if no
        // file is found the button is left as it was.
        CameraUtils.OutputUriPaths pf = CameraUtils.findMonitorImagePublicFile(this, CameraUtils.getAlarmImageLFileName(timeStamp));
        if (pf != null) {
            showDownloadButton(ButtonState.INVISIBLE);
            showLargeImage(pf.uri, smallImageWidth);
        }
    }

    private void fullHotImageError(String cameraId) {
        // check if the image is for the current camera
        if (!this.cameraId.equals(cameraId)) {
            // not editing UI
            return;
        }

        // Stops the animation, shows the button and attaches the click listener again so the
        // download can be retried.
        showDownloadButton(ButtonState.VISIBLE);
    }

    /**
     * For the states in use: PROGRESS starts the animation, shows the button and removes the
     * listener; VISIBLE stops the animation, shows the button and attaches the listener; INVISIBLE
     * hides the button and removes the listener.
     */
    public void showDownloadButton(ButtonState state) {
        if (downloadButton == null) {
            return;
        }

        if (state == ButtonState.ENABLED) {
            enableDownloadButton();
        }

        if (state == ButtonState.DISABLED) {
            disableDownloadButton();
        }

        if (!isOnAndOnline) {
            return;
        }

        if (state == ButtonState.VISIBLE) {
            downloadNoAnimation();
        }

        if (state == ButtonState.PROGRESS) {
            startDownloadAnimation();
        }

        downloadButton.setVisibility(state == ButtonState.INVISIBLE ? View.INVISIBLE : View.VISIBLE);

        // clickable only when visible
        downloadButton.setOnClickListener(state == ButtonState.VISIBLE ? onDownloadBtnClicked : null);
    }

    /**
     * Decodes the small file twice: first bounds only to get its width, then the full bitmap; if
     * the file is missing, the image and button keep their earlier state.
     */
    private void showImage() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        File fpS;
        try {
            fpS = CameraUtils.getMonitorHotImageS(this.getApplicationContext(), cameraId);
        } catch (IOException e) {
            Log2.rootTree.e("Error getting hot imageS: %s", e.getMessage());
            return;
        }

        if (fpS.exists()) {
            BitmapFactory.decodeFile(fpS.getAbsolutePath(), options);

            smallImageWidth = options.outWidth;

            Bitmap bmS = BitmapFactory.decodeFile(fpS.getAbsolutePath());

            // Resets any rotation that showRotatedImage set for an earlier large image before
            // drawing the unrotated small one.
            touchImageView.setRotation(0);
            touchImageView.setImageBitmap(bmS);

            // A large image already saved for this timestamp replaces the small one at once and
            // the download button is hidden.
            CameraUtils.OutputUriPaths pf = CameraUtils.findMonitorImagePublicFile(this, CameraUtils.getAlarmImageLFileName(hotImageTs));
            if (pf != null) {
                showDownloadButton(ButtonState.INVISIBLE);
                showLargeImage(pf.uri, smallImageWidth);
                return;
            }

            // The flag is set in askDownloadLargeImg and cleared there on send failure, so after a
            // restart the button keeps animating while a request is pending.
            if (gNotifier.getHotImageLWaiting()) {
                // still waiting for big image to come
                showDownloadButton(ButtonState.PROGRESS);
            } else {
                showDownloadButton(ButtonState.VISIBLE);
            }
        }
    }

    private void showNoMemoryToast() {
        Toast.makeText(this, StringResources.mon_alarms_preview_no_mem, Toast.LENGTH_LONG).show();
    }

    private void showNoMemoryToastOnUi() {
        Toast.makeText(this, StringResources.mon_alarms_preview_no_mem, Toast.LENGTH_LONG).show();
    }

    private void showLargeImage(Uri uri, final int imgWidth) {
        // Nothing is loaded for a missing URI or one without a path.
        if (uri == null || uri.getPath() == null) {
            return;
        }

        // load the images in a background thread
        Thread loadThread = new Thread(new Runnable() {
            public void run() {
                loadLargeImage(uri, imgWidth);
            }

            // Opens the URI three times, once each for the bounds, the EXIF rotation and the real
            // decode, because each of them reads its stream from the start.
            private void loadLargeImage(Uri uri, final int imgWidth) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // First pass reads only width and height without allocating pixels;
                // inJustDecodeBounds is turned off again before the real decode reuses the same
                // options.
                options.inJustDecodeBounds = true;
                int imgWidthLarge = 0;
                int imgHeightLarge = 0;

                InputStream is = null;
                try {
                    try {
                        is = getContentResolver().openInputStream(uri);
                        BitmapFactory.decodeStream(is, null, options);
                        imgWidthLarge = options.outWidth;
                        imgHeightLarge = options.outHeight;
                        options.inJustDecodeBounds = false;
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }

                    // Try if BMP_8888 will fit into the mem
                    // we keep only 2/5 of free memory for this
                    int freeMemMB = DeviceInfo.getFreeRamMB() * 2 / 5;
                    // The budget is 2/5 of free RAM in whole megabytes; with 500 MB free it is 200
                    // MB, and with 2 MB free it rounds down to 0, which only shows the memory
                    // toast.
                    if (freeMemMB <= 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showNoMemoryToast();
                            }
                        });
                        return;
                    }

                    // ARGB_8888 needs 4 bytes per pixel; adding half a megabyte before dividing by
                    // one rounds to the nearest MB, so 4000x3000 gives (48,000,000 + 524,288) /
                    // 1,048,576 = 46 MB.
                    int reqSizeMB = (4 * imgWidthLarge * imgHeightLarge + 0x080000) / 0x100000;
                    if (reqSizeMB > freeMemMB) {
                        Log2.rootTree.d("+++ Large hot image %1$dx%2$d in RGB_565 of size %3$dMB doesn't fit into memory", imgWidthLarge, imgHeightLarge, reqSizeMB);

                        // Image doesn't fit in memory
                        // We will load the image in RGB_565, which needs twice as small memory

                        int sampleSize = 1;
                        // RGB_565 uses 2 bytes per pixel, so the estimate is halved before any
                        // downsampling.
                        reqSizeMB /= 2;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                            options.inDither = true;
                        }

                        int tmpWidth = imgWidthLarge;
                        int tmpHeight = imgHeightLarge;
                        // Each pass doubles inSampleSize and halves both sides, quartering the
                        // pixels; with a 10 MB budget, 4000x3000 goes from 23 MB in RGB_565 to
                        // 2000x1500 at (6,000,000 + 524,288) / 1,048,576 = 6 MB and stops at
                        // sample size 2.
                        while (reqSizeMB > freeMemMB) {
                            Log2.rootTree.d("+++ Large hot image %1$dx%2$d in RGB_565 of size %3$dMB doesn't fit into memory", tmpWidth, tmpHeight, reqSizeMB);

                            sampleSize *= 2;
                            tmpWidth /= 2;
                            tmpHeight /= 2;

                            reqSizeMB = (2 * tmpWidth * tmpHeight + 0x080000) / 0x100000;
                        }

                        Log2.rootTree.d("+++ Large hot image %1$dx%2$d in RGB_565 of size %3$dMB will fit into memory", tmpWidth, tmpHeight, reqSizeMB);

                        // If the image that fits is no wider than the small one already shown,
                        // nothing would be gained, so the small image stays and the memory toast
                        // is shown; for example 1280 wide against a 1280 small image.
                        if (tmpWidth <= imgWidth) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showNoMemoryToastOnUi();
                                }
                            });
                            return;
                        }

                        // The sample size is always a power of two, matching the halving of
                        // tmpWidth and tmpHeight used in the estimate.
                        options.inSampleSize = sampleSize;

                    } else {
                        Log2.rootTree.d("+++ Large hot image %1$dx%2$d in RGB_8888 of full size %3$dMB will fit into memory", imgWidthLarge, imgHeightLarge, reqSizeMB);
                    }

                    // get the orientation
                    final int orientation;
                    try {
                        is = getContentResolver().openInputStream(uri);
                        ExifInterface exifReader = new ExifInterface(is);
                        // getRotationDegrees reports the EXIF orientation as 0, 90, 180 or 270
                        // degrees.
                        orientation = exifReader.getRotationDegrees();
                        Log2.rootTree.d("Large hot image orientation: %s", orientation);
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }

                    final Bitmap bmL;
                    try {
                        is = getContentResolver().openInputStream(uri);
                        bmL = BitmapFactory.decodeStream(is, null, options);
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }

                    // A failed decode leaves the small image on screen; a successful one is handed
                    // to the UI thread together with its orientation.
                    if (bmL == null) {
                        return;
                    }

                    // set the result into UI thread
                    runOnUiThread(() -> showRotatedImage(orientation, bmL));

                } catch (IOException e) {
                    Log2.rootTree.e(e, "Error during loading large hot image %s", uri.getPath());
                } catch (OutOfMemoryError e) {
                    Log2.rootTree.e("OutOfMemory error when loading large hot image %1$dx%2$d", imgWidthLarge, imgHeightLarge);
                } catch (Throwable e) {
                    Log2.rootTree.e(e, "Other error when loading large preview image");
                }
            }
        });

        loadThread.start();
    }

    /**
     * For 90 and 270 the RotateLayout turns the whole view by the opposite quarter (90 becomes 270
     * and the reverse) so the width and height swap; for 180 the image view itself is turned and
     * the layout stays at 0.
     */
    private void showRotatedImage(int orientation, Bitmap bmp) {
        RotateLayout rotateLayout = (RotateLayout) findViewById(R.id.mon_preview_rotate);

        if (touchImageView == null || rotateLayout == null) {
            return;
        }

        if (orientation == 90 || orientation == 270) {
            rotateLayout.setAngle(orientation == 90 ? 270 : 90);
            touchImageView.setRotation(0);
        } else {
            rotateLayout.setAngle(0);
            touchImageView.setRotation(orientation == 180 ? 180 : 0);
        }

        touchImageView.setImageBitmap(bmp);
    }

    public void askDownloadLargeImg() {
        // Set before sending so that showImage shows the progress state if the activity is resumed
        // while the answer is pending; success is reported later by the ready broadcast.
        gNotifier.setHotImageLWaiting(true);

        final JSONObject jo = new JSONObject();
        // The request names the message type, the camera and this monitor's id; it is sent to the
        // callable "jsonForCameraC".
        CameraUtils.jsonPut(jo, "objType", "sendFullHotImage");
        CameraUtils.jsonPut(jo, "cameraId", cameraId);
        CameraUtils.jsonPut(jo, "monitorId", gNotifier.getMonitorId());

        Log2.rootTree.d("Asking for full hot image");

        // send the message to camera
        NetWheel.getInstance(this).sendToCallable("jsonForCameraC", jo)
                .addOnFailureListener(this, e -> {
                    // A failed send clears the waiting flag and reuses fullHotImageError, whose
                    // camera check passes because the id is this activity's own.
                    gNotifier.setHotImageLWaiting(false);
                    fullHotImageError(cameraId);
                });
    }

    /**
     * Shares the large public image when one exists for this timestamp and otherwise the small
     * file; with neither, it returns without feedback.
     */
    public void onClickShare() {
        try {
            // Create the intent to send
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/jpeg");

            CameraUtils.OutputUriPaths publicFile = CameraUtils.findMonitorImagePublicFile(this, CameraUtils.getAlarmImageLFileName(hotImageTs));

            if (publicFile == null) {
                // let's share small picture then
                File destFile = CameraUtils.getMonitorHotImageS(this, cameraId);
                if (destFile.exists()) {
                    // Wraps the small private file in OutputUriPaths so it can be shared through a
                    // URI like the public one.
                    publicFile = new CameraUtils.OutputUriPaths(this, destFile, "", "");
                } else {
                    return;
                }
            }

            Log2.rootTree.d("Sharing file: %s", publicFile.uri.getPath());

            // The read grant together with the ClipData lets the receiving app open the URI; the
            // chooser title comes from string resources.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, publicFile.uri);
            intent.setClipData(ClipData.newRawUri("", publicFile.uri));

            startActivity(Intent.createChooser(intent, getResources().getString(StringResources.mon_share)));

        } catch (Exception e) {
            Log2.rootTree.e(e, "The selected file can't be shared");
        }

    }

    private void updateDescription() {
        try {
            // The timestamp is moved from the camera's offset to the local one: a 12:00:00 stamp
            // with local offset +2 h and camera offset +1 h shows 13:00:00.
            Date utcDate = CameraUtils.timeStampToDate(hotImageTs);
            // shift from the camera's UTC offset to the local one
            Date withOffset = new Date(utcDate.getTime() + CameraUtils.getUtcOffset() - utcOffset);

            // format only time in h:m:s
            String imageInfo = CameraUtils.formatTimeHms(withOffset);

            textDateTime.setText(imageInfo);

        } catch (ParseException | NullPointerException e) {
            Log2.rootTree.e("Unparseable hot image timeStamp: %s", hotImageTs);
        }
    }

    private void updateImmersiveState(boolean immersive) {
        // Returns early when the state does not change, so repeated inset or visibility callbacks
        // don't touch the views again.
        if (this.immersive == immersive) {
            return;
        }

        this.immersive = immersive;
        updateImmersiveState();
    }

    private void updateImmersiveState() {
        View topShadow = findViewById(R.id.preview_hot_topshadow);
        View bottomShadow = findViewById(R.id.preview_hot_bottomshadow);

        ActionBar ab = getSupportActionBar();

        // Entering immersive mode hides the action bar and overlays before the window goes
        // immersive; leaving restores the window first and then shows them.
        if (immersive) {
            if (ab != null) {
                ab.hide();
            }
            topShadow.setVisibility(View.INVISIBLE);
            bottomShadow.setVisibility(View.INVISIBLE);
            btnsContainer.setVisibility(View.INVISIBLE);
            CameraUtils.setScreenImmersive(getWindow(), true);

        } else {
            CameraUtils.setScreenImmersive(getWindow(), false);
            if (ab != null) {
                ab.show();
            }
            topShadow.setVisibility(View.VISIBLE);
            bottomShadow.setVisibility(View.VISIBLE);
            btnsContainer.setVisibility(View.VISIBLE);
        }
    }
}
