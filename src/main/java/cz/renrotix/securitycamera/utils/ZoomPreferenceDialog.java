package cz.renrotix.securitycamera.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.DialogPreference;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

import unnamed.CameraUtils;
import unnamed.ErrorReporter;
import unnamed.ImageProcessor;
import unnamed.Log2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.math.MathUtils;
import unnamed.PreferenceDialogBase;
import unnamed.StringResources;
import unnamed.ViewIds;

/**
 * Preference dialog for picking a camera zoom ratio and, when free zoom is allowed, its center,
 * with a live preview built from the camera's "hot" and "wide" images. Zoom ratios are in percent
 * (100 means no zoom) and centers are in percent of the frame (50/50 is the middle).
 */
public class ZoomPreferenceDialog extends PreferenceDialogBase {

    public enum TouchState { NONE, DRAG, ZOOM }

    // Properties
    private String cameraId;
    private int zoomIndex;
    /**
     * Starts at the middle. When free zoom is off, this stays at 50 and is never read from the
     * preference or the saved state.
     */
    private float zoomX = 50;
    private float zoomY = 50;
    /**
     * Must be sorted ascending, because the scale handler uses Arrays.binarySearch on it and reads
     * the last entry as the highest zoom.
     */
    private int[] zoomRatiosArr;
    private boolean freeZoom;
    private boolean zoomDialogPreview;

    // UI controls
    private TextView mDescription;
    private View mZoomPreview;
    private View mZoomCheckbox;
    private CamPrefZoomView mImage;
    private ProgressBar progressBar;
    private CheckBox mShowZoom;
    private TextView mValueText;
    private SeekBar mSeekBar;

    // Wide image handling
    private BroadcastReceiver mBroadcastReceiver;
    private boolean isReceiverRegistered;

    // Zoom/Drag gesture handling
    private ScaleGestureDetector mScaleDetector;
    private TouchState touchState = TouchState.NONE;

    // Zoom values temporarily saved on savedInstanceState object
    private static final String ZOOM_INDEX = "zoomIndex";
    private static final String ZOOM_X_VALUE = "zoomXValue";
    private static final String ZOOM_Y_VALUE = "zoomYValue";


    /**
     * Get corresponding preference, that was running this dialog.
     * @return DialogPreference
     */
    private ZoomPreference getThisPreference() {
        // Returns null when the hosting preference is of another type, so callers must expect
        // null.
        DialogPreference dialogPreference = getPreference();
        if (dialogPreference instanceof ZoomPreference) {
            return (ZoomPreference) dialogPreference;
        }
        else {
            ErrorReporter.report("Wrong preference is running this dialog.");
            return null;
        }
    }


    /**
     * Switch between zoomed view and full view.
     * @param widget the clicked checkbox widget
     */
    private void onPreviewZoomClicked(View widget) {

        boolean checked = mShowZoom.isChecked();
        Log2.rootTree.d("Preview zoom checkbox clicked %s", checked);
        mImage.setPreviewZoomMode(mShowZoom.isChecked());
    }

    /**
     * Send the prepared (blurred) wide image to mImage view, with the hot image on top.
     * Runs on UI thread.
     * @param wideImageF - Bitmap of the wide image file
     */
    private void applyWideBitmap(Bitmap wideImageF) {

        mImage.setWideBitmap(wideImageF, CamPrefZoomView.ImageMode.HOT_TOP, false);
    }


    /** This thread work loads a wide image file by BitmapFactory and sets it to CamPrefZoomView.
     * The decoded image is blurred to improve view experience. */
    private void loadWideImage(final File wideImageFile) {

        try {
            // Load the "wide" image
            Bitmap wideImageF = BitmapFactory.decodeFile(wideImageFile.getAbsolutePath());

            // Blur and apply
            ImageProcessor imgProc = new ImageProcessor();
            // Runs on a worker thread, so the result has to be posted back to the UI thread before
            // it can touch the view.
            final Bitmap wideBitmapT = imgProc.blurImage(wideImageF, 7);

            // Go back on UI thread - to apply the blurred image
            Activity activity = getActivity();
            // getActivity() is null once the fragment has detached, and in that case the blurred
            // image is simply dropped.
            if (activity != null) {
                activity.runOnUiThread(() -> applyWideBitmap(wideBitmapT));
            }
        }

        // If this fails, simply do nothing here (there won't be any picture).
        catch (Throwable exc) {
            Log2.rootTree.e(exc, "Runtime exception decoding wide image file: %s", exc.getMessage());
        }
    }


    /**
     * Get a new instance of ZoomPreferenceDialog.
     * @param preferenceKey key of the preference running this dialog
     * @return new instance of ZoomPreferenceDialog
     */
    public static ZoomPreferenceDialog newInstance(String preferenceKey) {
        ZoomPreferenceDialog fragment = new ZoomPreferenceDialog();
        Bundle b = new Bundle(1);
        b.putString("key", preferenceKey);
        fragment.setArguments(b);
        return fragment;
    }


    /** Perform a network request to app server, to receive an actual wide image from monitor camera. */
    private void requestWideImage(Context context) {

        AppSettings appSettings = AppSettings.getInstance(context);
        String monitorId = appSettings.getMonitorId();
        // Without a monitor id there is nowhere to send the request, so the progress bar is never
        // shown.
        if (monitorId == null) return;

        Log2.rootTree.d("Requesting wide image");
        progressBar.setVisibility(View.VISIBLE);

        // Create the request
        JSONObject jReq = new JSONObject();
        CameraUtils.jsonPut(jReq, "objType", "sendWideImage");
        CameraUtils.jsonPut(jReq, "cameraId", cameraId);
        CameraUtils.jsonPut(jReq, "monitorId", monitorId);

        // Send it
        NetWheel netWheel = NetWheel.getInstance(context);
        // The reply does not come back here. It arrives as the "broadcastWideImage" broadcast
        // handled by the receiver set up in onBindDialogView.
        netWheel.sendToCallable("jsonForCameraC", jReq);
    }


    /** We implement this method to show actual zoom settings and the camera preview image.
     * @param v The dialog's layout
     */
    @Override
    public void onBindDialogView(View v) {
        super.onBindDialogView(v);

        // Android may start this fragment without context !
        // Do not proceed if there is no context.
        final Context context = getContext();
        // Nothing is bound when there is no context, so the view fields stay null.
        if (context == null) return;

        // Get necessary UI elements - to be managed directly
        mDescription = v.findViewById(ViewIds.pref_dialog_zoom_text);
        mZoomPreview = v.findViewById(ViewIds.pref_dialog_zoom_preview);
        mZoomCheckbox = v.findViewById(ViewIds.pref_dialog_zoom_checkbox);
        mImage = v.findViewById(ViewIds.pref_dialog_zoom_img);
        progressBar = v.findViewById(ViewIds.pref_dialog_zoom_progress);
        mShowZoom = v.findViewById(ViewIds.pref_dialog_zoom_show);
        // The zoom-preview checkbox stays disabled until a usable wide image is shown, because
        // preview mode only makes sense over the wide image.
        mShowZoom.setEnabled(false);
        mShowZoom.setChecked(false);
        mShowZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPreviewZoomClicked(view);
            }
        });

        mValueText = v.findViewById(ViewIds.pref_dialog_zoom_value);
        mSeekBar = v.findViewById(ViewIds.pref_dialog_zoom_seek);
        mSeekBar.setMax(zoomRatiosArr.length - 1);
        mSeekBar.setProgress(zoomIndex);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes made by code, such as the pinch handler calling setProgress, are ignored
                // here. This avoids re-bounding the center twice for one gesture.
                if (!fromUser) return;

                int zoom = zoomRatiosArr[progress];
                // Keep the zoom center inside the range allowed for this zoom.
                // The maximal possible offset is: rel_offset_max = 5000 / zoom
                int rel_offset_max_i = (int) (5000.0f / zoom);
                float rel_offset_max = rel_offset_max_i;
                float min_value = rel_offset_max;
                float max_value = 100 - rel_offset_max_i;
                zoomX = MathUtils.clamp(zoomX, min_value, max_value);
                zoomY = MathUtils.clamp(zoomY, min_value, max_value);
                mImage.setZoom(zoom, zoomX, zoomY);
                mValueText.setText(CameraUtils.getZoomText(zoom));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Show "preview"-related UI elements
        mDescription.setVisibility(View.GONE);
        mZoomPreview.setVisibility(View.VISIBLE);
        mZoomCheckbox.setVisibility(View.VISIBLE);

        // Display zoom text
        mValueText.setText(CameraUtils.getZoomText(zoomRatiosArr[mSeekBar.getProgress()]));

        // Sample image must exist. If not, do not set up the preview.
        File hotImageFile = null;
        boolean hotImageF = false;
        try {
            hotImageFile = CameraUtils.getMonitorHotImageS(context, cameraId);
            hotImageF = hotImageFile.exists();
        }
        catch (Exception e) {
            Log2.rootTree.e("Error getting hot imageS: %s", e.getMessage());
            // If the hot image path cannot be resolved, the receiver and the touch listeners are
            // not created either.
            return;
        }
        if (hotImageF) {

            // Receiver of the wide image requested from the monitor camera
            isReceiverRegistered = false;
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log2.rootTree.d("Received wide image");
                    // The action is checked again here even though the filter in onResume already
                    // selects it.
                    if ("cz.renrotix.securitycamera.broadcastWideImage".equals(intent.getAction())){
                        try {
                            // Load bitmap and set to view
                            Bitmap wideBitmap = BitmapFactory.decodeFile(CameraUtils.getMonitorWideImageS(context, cameraId).getAbsolutePath());
                            mShowZoom.setEnabled(true);
                            mImage.setWideBitmap(wideBitmap, CamPrefZoomView.ImageMode.WIDE_ONLY, false);
                            progressBar.setVisibility(View.GONE);
                        }
                        catch (Throwable exc) {
                            Log2.rootTree.e("Error decoding incoming wide image");
                        }
                    }
                }
            };

            // Set loaded or blurred image to a mImage control.
            SharedPreferences camStatePrefs = context.getSharedPreferences(CameraUtils.getCamStatePrefsName(cameraId), Context.MODE_PRIVATE);
            // This is the zoom the hot image was taken with. The default of 100 means the hot
            // image is treated as a full, unzoomed frame.
            int hotZoom = camStatePrefs.getInt("hotImgZoom", 100);
            File wideImageFile;
            try {
                // If actual zoom is 100 percent, copy hotImageFile to wide image file
                wideImageFile = CameraUtils.getMonitorWideImageS(context, cameraId);
                // A hot image taken at 100% already shows the whole field of view, so it can serve
                // as the wide image. Stamping the time makes the freshness check below accept it
                // at once, with no network request.
                if (hotZoom == 100) {
                    CameraUtils.copyFile(hotImageFile, wideImageFile);
                    camStatePrefs.edit().putLong("wideImgTs", System.currentTimeMillis()).apply();
                }
            }
            catch (IOException exc) {
                Log2.rootTree.e("Error copying hotImage to wideImage: %s", exc.getMessage());
                return;
            }
            float hotZoomX = camStatePrefs.getFloat("hotImgZoomX", 50.0f);
            float hotZoomY = camStatePrefs.getFloat("hotImgZoomY", 50.0f);
            if (wideImageFile.exists()) {
                // If the current wide file is fresh (not older than 1 minute), use it without further requests
                long wideImgTs = camStatePrefs.getLong("wideImgTs", 0);
                // With no stored timestamp the value is 0, so the age is huge and the file is
                // treated as stale.
                long seconds = (System.currentTimeMillis() - wideImgTs) / 1000;
                // A file younger than 60 seconds is used directly, and only in this case is the
                // saved preview-mode choice restored to the checkbox.
                if (seconds < 60) {
                    mShowZoom.setEnabled(true);
                    mShowZoom.setChecked(zoomDialogPreview);
                    Bitmap wideImageF = BitmapFactory.decodeFile(wideImageFile.getAbsolutePath());
                    mImage.setWideBitmap(wideImageF, CamPrefZoomView.ImageMode.WIDE_ONLY, mShowZoom.isChecked());
                }
                // if old, use the hot image sample as-is and request a new wide image asynchronously
                else {
                    Bitmap hotImageBitmap = BitmapFactory.decodeFile(hotImageFile.getAbsolutePath());
                    mImage.setHotBitmap(hotImageBitmap, hotZoom, hotZoomX, hotZoomY);
                    requestWideImage(context);

                    // Meanwhile load the old wide image in another thread and go back here to be set.
                    new Thread(() -> loadWideImage(wideImageFile)).start();
                }
            }
            else {
                // Start with hot camera image, but request for a wide one.
                Bitmap hotImageBitmap = BitmapFactory.decodeFile(hotImageFile.getAbsolutePath());
                mImage.setHotBitmap(hotImageBitmap, hotZoom, hotZoomX, hotZoomY);
                requestWideImage(context);
            }

            // This is applied after the bitmaps are set, so the stored zoom and center override
            // whatever setHotBitmap or setWideBitmap chose.
            mImage.setZoom(zoomRatiosArr[mSeekBar.getProgress()], zoomX, zoomY);

            // Create the gesture listeners
            mImage.setOnTouchListener(new TouchListener());
            // The scale detector is created only here. The touch listener feeds every event to it,
            // so the two are always set up together.
            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ZoomPreference zoomPreference = getThisPreference();
        cameraId = zoomPreference.getCameraId();
        zoomRatiosArr = zoomPreference.getZoomRatios();
        freeZoom = zoomPreference.isFreeZoom();

        // If savedInstanceState is null, get actual (persisted) values from ZoomPreference
        if (savedInstanceState == null) {
            zoomIndex = zoomPreference.getZoomIndex();
            if (freeZoom) {
                zoomX = zoomPreference.getZoomX();
                zoomY = zoomPreference.getZoomY();
            }
        }
        // Else restore the state from bundle
        else {
            zoomIndex = savedInstanceState.getInt(ZOOM_INDEX);
            if (freeZoom) {
                zoomX = savedInstanceState.getFloat(ZOOM_X_VALUE);
                zoomY = savedInstanceState.getFloat(ZOOM_Y_VALUE);
            }
        }

        // Restore a zoomDialogPreview value
        zoomDialogPreview = false;
        if (savedInstanceState == null) {
            Context context = getContext();
            if (context != null) {
                SharedPreferences camStatePrefs = context.getSharedPreferences(CameraUtils.getCamStatePrefsName(cameraId), Context.MODE_PRIVATE);
                zoomDialogPreview = camStatePrefs.getBoolean("zoomDialogPreview", false);
            }
        }
        else {
            zoomDialogPreview = savedInstanceState.getBoolean("zoomDialogPreview", false);
        }

        return super.onCreateDialog(savedInstanceState);
    }


    @Override
    public void onDialogClosed(boolean positiveResult) {

        // Store the new value if OK was pressed.
        if (positiveResult) {
            ZoomPreference zoomPreference = getThisPreference();
            // Without free zoom the center is always stored as 50/50, whatever the drag state.
            ZoomPreference.ZoomValues zVal = new ZoomPreference.ZoomValues(zoomRatiosArr[mSeekBar.getProgress()],
                mSeekBar.getProgress(), (freeZoom ? zoomX : 50), (freeZoom ? zoomY : 50));
            // The change listener can veto the new value, and then nothing is persisted.
            if (zoomPreference.callChangeListener(zVal)) {
                zoomPreference.setZoomValues(zVal);
            }
        }

        // Save preference for "preview mode" of zoom
        Context context = getContext();
        if (context != null) {
            SharedPreferences camStatePrefs = context.getSharedPreferences(CameraUtils.getCamStatePrefsName(cameraId), Context.MODE_PRIVATE);
            // The preview-mode choice is saved even when the dialog is cancelled.
            camStatePrefs.edit().putBoolean("zoomDialogPreview", mShowZoom.isChecked()).apply();
        }
    }


    @Override
    public void onPause() {

        Context context = getContext();
        // The flag keeps the receiver from being unregistered twice or when it was never
        // registered.
        if (isReceiverRegistered && context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
            isReceiverRegistered = false;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if (!isReceiverRegistered && context != null) {
            IntentFilter intentFilter = new IntentFilter("cz.renrotix.securitycamera.broadcastWideImage");
            LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, intentFilter);

            isReceiverRegistered = true;
        }
    }


    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // save zoom index - a progress value of mSeekBar
        // current origin coordinates are stored as member fields - zoomX, zoomY
        savedInstanceState.putInt(ZOOM_INDEX, mSeekBar.getProgress());

        // store zoom coordinates if free zoom is supported
        if (freeZoom) {
            savedInstanceState.putFloat(ZOOM_X_VALUE, zoomX);
            savedInstanceState.putFloat(ZOOM_Y_VALUE, zoomY);
        }

        savedInstanceState.putBoolean("zoomDialogPreview",mShowZoom.isChecked());
    }


    /**
     * This class handles dragging of the zoom center and passes touch events
     * to the scale detector to handle the scaling.
     */
    public class TouchListener implements View.OnTouchListener {

        /** Point of last registered touch, while dragging - when touchState == DRAG */
        private PointF last = new PointF();

        /** Relative zoom coordinates (percent) of DRAG start point */
        private final PointF start = new PointF();

        /** Actual movement delta (pixels), from start, while in touchState == DRAG */
        private final PointF delta = new PointF();

        private long lastMoveRequest;
        private long toastShown;

        private TouchListener() { }


        private void sendDragRequest(PointF touchPoint) {

            if (mImage.getWidth() > 0) {
                if (!freeZoom) {
                    long ts = System.currentTimeMillis();
                    // The toast is limited to one every 3 seconds. toastShown starts at 0, so the
                    // first drag always shows it.
                    long seconds = (ts - toastShown) / 1000;
                    if (seconds >= 3) {
                        toastShown = ts;
                        Context context = getContext();
                        if (context != null)
                            Toast.makeText(context, StringResources.pref_cam_zoom_no_free, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                int zoom = zoomRatiosArr[mSeekBar.getProgress()];

                // For the computation - see ScaleListener.onScale method

                boolean previewMode = mShowZoom.isChecked();

                // In preview mode the content moves opposite to the finger, so the delta is last
                // minus current. Pixel distances are scaled by zoom/100 because the view shows
                // only 100/zoom of the frame.
                if (previewMode) {
                    float dx = last.x - touchPoint.x;
                    float dy = last.y - touchPoint.y;
                    delta.offset(dx, dy);

                    // remember the last touch point
                    last = touchPoint;

                    float possibleOffset = 5000.0f / zoom;

                    // Worked example: width 400, zoom 200, start.x 50. The offset is 25, so min_dx
                    // = (25-50)*400/100*200/100 = -200 and max_dx = 200. These bounds keep the
                    // resulting center between 25 and 75.
                    float min_dx = (possibleOffset - start.x) * mImage.getWidth() / 100 * zoom / 100;
                    float max_dx = (100 - possibleOffset - start.x) * mImage.getWidth() / 100 * zoom / 100;
                    float min_dy = (possibleOffset - start.y) * mImage.getHeight() / 100 * zoom / 100;
                    float max_dy = (100 - possibleOffset - start.y) * mImage.getHeight() / 100 * zoom / 100;

                    // keep the delta within allowed range
                    delta.x = MathUtils.clamp(delta.x, min_dx, max_dx);
                    delta.y = MathUtils.clamp(delta.y, min_dy, max_dy);

                    // compute (new) absolute zoom center coordinates
                    float centerX = delta.x / mImage.getWidth() * 100 * 100 / zoom;
                    float centerY = delta.y / mImage.getHeight() * 100 * 100 / zoom;
                    zoomX = start.x + centerX;
                    zoomY = start.y + centerY;
                    mImage.setZoom(zoom, zoomX, zoomY);
                }
                // wide/hot mode
                else {
                    // In wide/hot mode the marked area follows the finger one to one, so the delta
                    // is current minus last, with no zoom factor.
                    float dx = touchPoint.x - last.x;
                    float dy = touchPoint.y - last.y;
                    delta.offset(dx, dy);

                    // remember the last touch point
                    last = touchPoint;

                    float possibleOffset = 5000.0f / zoom;

                    // Worked example: width 400, zoom 200, start.x 50. The bounds are -100 and 100
                    // pixels, and a delta of 100 moves the center by 25 percent.
                    float min_dx = (possibleOffset - start.x) * mImage.getWidth() / 100;
                    float max_dx = (100 - possibleOffset - start.x) * mImage.getWidth() / 100;
                    float min_dy = (possibleOffset - start.y) * mImage.getHeight() / 100;
                    float max_dy = (100 - possibleOffset - start.y) * mImage.getHeight() / 100;

                    // keep the delta within allowed range
                    delta.x = MathUtils.clamp(delta.x, min_dx, max_dx);
                    delta.y = MathUtils.clamp(delta.y, min_dy, max_dy);

                    // compute (new) absolute zoom center coordinates
                    float centerX = delta.x / mImage.getWidth() * 100;
                    float centerY = delta.y / mImage.getHeight() * 100;
                    zoomX = start.x + centerX;
                    zoomY = start.y + centerY;
                    mImage.setZoom(zoom, zoomX, zoomY);
                }

            }
        }


        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The scale detector sees every event before throttling, so pinches are not affected
            // by the 50 ms drag limit.
            mScaleDetector.onTouchEvent(event);    // for zooming

            // if too many moves occur in short time interval, ignore them
            if (System.currentTimeMillis() - lastMoveRequest < 50) {
                return false;
            }
            lastMoveRequest = System.currentTimeMillis();
            PointF curr = new PointF(event.getX(), event.getY());
            // While a pinch is in progress (ZOOM), single-finger events are ignored, so a pinch
            // does not also drag.
            if (touchState == TouchState.NONE || touchState == TouchState.DRAG) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchState = TouchState.DRAG;
                        // The drag is measured from the center at touch-down. Delta builds up in
                        // pixels and is converted back to percent on each move.
                        start.set(zoomX, zoomY);
                        last = curr;
                        delta.set(0, 0);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (touchState == TouchState.DRAG) {
                            sendDragRequest(curr);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        if (touchState == TouchState.DRAG) {
                            sendDragRequest(curr);
                        }
                        touchState = TouchState.NONE;
                        break;
                }
            }
            return true;
        }
    }


    /**
     * Handles zoom control
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Current scaling factor relative to start. Start value is always 1.0.
         */
        private float scaleFactor;

        /** The zoom ratio (percent) at scale start */
        private int startZoom;

        /** Zoom center coordinates (percent) at scale start */
        private final PointF start = new PointF();

        /** Focus point movement delta (pixels), from scale start */
        private final PointF delta = new PointF();

        /** Last registered focus point */
        private final PointF last = new PointF();

        private long lastScaleRequest;

        private ScaleListener() { }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // if too many moves occur in short time interval, ignore them
            if (System.currentTimeMillis() - lastScaleRequest < 50) {
                return false;
            }
            lastScaleRequest = System.currentTimeMillis();

            // do nothing if the image is not yet laid out
            if (mImage.getWidth() <= 0) {
                return false;
            }

            boolean previewMode = mShowZoom.isChecked();

            // just "zoom in"
            if (previewMode) {

                // compute new zoom
                float minScale = 100.0f / startZoom;
                float maxScale = (float) zoomRatiosArr[zoomRatiosArr.length - 1] / startZoom;
                scaleFactor *= detector.getScaleFactor();
                scaleFactor = MathUtils.clamp(scaleFactor, minScale, maxScale);
                int zoom = (int) (scaleFactor * startZoom);

                if (freeZoom) {
                    float dx = last.x - detector.getFocusX();
                    float dy = last.y - detector.getFocusY();
                    delta.offset(dx, dy);

                    // remember the last focus point
                    last.set(detector.getFocusX(), detector.getFocusY());

                    float possibleOffset = 5000.0f / zoom;

                    float min_dx = (possibleOffset - start.x) * mImage.getWidth() / 100 * zoom / 100;
                    float max_dx = (100 - possibleOffset - start.x) * mImage.getWidth() / 100 * zoom / 100;
                    float min_dy = (possibleOffset - start.y) * mImage.getHeight() / 100 * zoom / 100;
                    float max_dy = (100 - possibleOffset - start.y) * mImage.getHeight() / 100 * zoom / 100;

                    // keep the delta within allowed range
                    delta.x = MathUtils.clamp(delta.x, min_dx, max_dx);
                    delta.y = MathUtils.clamp(delta.y, min_dy, max_dy);

                    // compute (new) absolute zoom center coordinates
                    float centerX = delta.x / mImage.getWidth() * 100 * 100 / zoom;
                    float centerY = delta.y / mImage.getHeight() * 100 * 100 / zoom;
                    zoomX = start.x + centerX;
                    zoomY = start.y + centerY;
                }

                // The zoom may fall between ratios. A miss returns -(insertion point)-1, so for
                // [100,150,200,300] and zoom 250 the result is -4, which maps to index 3 (300).
                // The insertion point can equal the array length, which is not a valid index.
                int progress = Arrays.binarySearch(zoomRatiosArr, zoom);
                if (progress < 0) {
                    progress = -progress - 1;
                    progress = MathUtils.clamp(progress, 0, zoomRatiosArr.length - 1);
                }
                // Called from code, so the seek bar listener ignores it because fromUser is false.
                // The view keeps the exact zoom, and only the text shows the listed ratio.
                mSeekBar.setProgress(progress);
                mValueText.setText(CameraUtils.getZoomText(zoomRatiosArr[progress]));
                mImage.setZoom(zoom, zoomX, zoomY);
            }
            // wide/hot mode
            else {

                // compute new zoom
                float minScale = startZoom / 100.0f;
                float maxScale = (float) startZoom / zoomRatiosArr[zoomRatiosArr.length - 1];
                scaleFactor *= detector.getScaleFactor();
                scaleFactor = MathUtils.clamp(scaleFactor, maxScale, minScale);
                int zoom = (int) (startZoom / scaleFactor);

                if (freeZoom) {
                    float dx = detector.getFocusX() - last.x;
                    float dy = detector.getFocusY() - last.y;
                    delta.offset(dx, dy);

                    // remember the last focus point
                    last.set(detector.getFocusX(), detector.getFocusY());

                    float possibleOffset = 5000.0f / zoom;
                    float min_dx = (possibleOffset - start.x) * mImage.getWidth() / 100;
                    float max_dx = (100 - possibleOffset - start.x) * mImage.getWidth() / 100;
                    float min_dy = (possibleOffset - start.y) * mImage.getHeight() / 100;
                    float max_dy = (100 - possibleOffset - start.y) * mImage.getHeight() / 100;

                    // keep the delta within allowed range
                    delta.x = MathUtils.clamp(delta.x, min_dx, max_dx);
                    delta.y = MathUtils.clamp(delta.y, min_dy, max_dy);

                    // compute (new) absolute zoom center coordinates
                    float centerX = delta.x / mImage.getWidth() * 100;
                    float centerY = delta.y / mImage.getHeight() * 100;
                    zoomX = start.x + centerX;
                    zoomY = start.y + centerY;
                }

                int progress = Arrays.binarySearch(zoomRatiosArr, zoom);
                if (progress < 0) {
                    progress = -progress - 1;
                    progress = MathUtils.clamp(progress, 0, zoomRatiosArr.length - 1);
                }
                mSeekBar.setProgress(progress);
                mValueText.setText(CameraUtils.getZoomText(zoomRatiosArr[progress]));
                mImage.setZoom(zoom, zoomX, zoomY);
            }

            return true;
        }


        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Switching to ZOOM makes the touch listener ignore single-finger events until
            // onScaleEnd.
            touchState = TouchState.ZOOM;
            start.set(zoomX, zoomY);
            last.set(detector.getFocusX(), detector.getFocusY());
            delta.set(0, 0);
            scaleFactor = 1;
            // All bounds in onScale are relative to this zoom, so the scale factor restarts at 1
            // for every pinch.
            startZoom = zoomRatiosArr[mSeekBar.getProgress()];
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            touchState = TouchState.NONE;
        }
    }




}
