/*
 * Runs a time-limited camera preview screen hosted by a CamStatusActivity. On resume it loads
 * camera settings and builds either a Camera1Controller or a Camera2Controller. Each controller
 * places its own preview view in a centred container, opens the selected camera and applies zoom.
 * The controller is finished, and the activity told the preview is over, on pause, on the Done
 * button, on errors or when PreviewTimer runs out. Drag, pinch and double-tap gestures become a
 * zoom level and a zoom centre in percent, which are passed to the active controller. Camera,
 * picture size and zoom changes are written to CameraSettingsManager and forwarded to the activity
 * as JSON commands.
 */
package unnamed;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import android.hardware.camera2.params.SessionConfiguration;
import androidx.core.content.ContextCompat;

import androidx.core.view.ViewCompat;

import cz.renrotix.securitycamera.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AndroidException;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.renrotix.securitycamera.camera.CamStatusActivity;
import cz.renrotix.securitycamera.common.SCException;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Fragment for camera preview screen. Handles all communication to Android camera.
 */
public class CameraPreviewFragment extends Fragment {


    /**
     * Bundle key under which onSaveInstanceState keeps the remaining seconds, so a recreated
     * fragment resumes the countdown. TIME_COUNT_DOWN is 30 seconds: the initial time, the amount
     * the plus button adds, and the time a camera switch restores when less remains.
     */
    private static final String TIME_COUNTER = "timeCounter";
    private static final int TIME_COUNT_DOWN = 30;
    // center of the picture in percent
    private static final float CENTER = 50f;

    /**
     * Set in onAttach by casting the context, so the host must be a CamStatusActivity. It receives
     * settings commands, dialog requests and the finish notification.
     */
    private CamStatusActivity mActivity;

    /**
     * Description of the selected camera: ids, zoom values, preview sizes, metering bits and
     * sensor orientation. It is reloaded after each camera switch, and the controllers clone its
     * zoom values when built or switched.
     */
    private CameraSettingsManager.CameraVector cameraVector;

    private TextView viewInfo;

    private Button mpxButton;
    private ImageButton switchBtn;
    private ProgressBar mProgressBar;
    private RelativeLayout parentLayout;
    private CameraSettingsManager camConfig;

    /**
     * Screen rotation in quarter turns, read once in onCreate. It is multiplied by 90 for degrees
     * and compared with the sensor's quarter turns in setZoomRect.
     */
    private int mDeviceRotation;

    /**
     * Null until runStartSequence builds a controller, and null again after closeCameraApi. Every
     * listener and dialog handler checks it before use.
     */
    private PreviewController cameraAPI;

    private PreviewTimer mTimer;

    // container holding the preview view
    private FrameLayout mContainer;
    /**
     * Filled by PreviewContainer.onLayout. It stays 0x0 before the first layout, which the gesture
     * handlers test before dividing by it.
     */
    private Point containerSize;

    // touch control
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    /**
     * Set to ZOOM while a pinch is in progress, so TouchDragListener skips its drag handling until
     * onScaleEnd resets the state to NONE.
     */
    private TouchState touchState = TouchState.NONE;
    /**
     * Created in onViewCreated on the main thread. It carries the staged double-tap zoom steps and
     * the delayed finish after an error, and closeCameraApi clears its queue.
     */
    private Handler zoomHandler;

    /**
     * True only between onViewCreated and onDestroyView.
     */
    private boolean viewCreated;

    private final View.OnClickListener onBtnCameraSwitchClickedListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log2.rootTree.d("Button pressed to switch camera");

            // Gives the user at least TIME_COUNT_DOWN seconds to look at the newly chosen camera.
            if (mTimer.getTime() < TIME_COUNT_DOWN) {
                mTimer.start(TIME_COUNT_DOWN);
            }
            if (cameraAPI == null) return;

            final int cameraCount = camConfig.getCamerasCount();
            if (cameraCount <= 1) {
                Toast.makeText(requireContext(), StringResources.cam_preview_only1_cam, Toast.LENGTH_LONG).show();
            } else if (cameraCount == 2) {
                // With two cameras the number simply toggles: (0 + 1) % 2 = 1 and (1 + 1) % 2 = 0.
                switchCamera((camConfig.getCameraNo() + 1) % cameraCount);
            } else {
                // more than 2 cameras, let the user choose
                mTimer.pause();

                // The dialog lists cameras in the order built by CameraSwitchOptions, so the
                // preselected position is the current camera number mapped into that order.
                final int[] camerasFacings = camConfig.getCamerasFacings();
                final CameraUtils.CameraSwitchOptions cameraSwitchOptions = new CameraUtils.CameraSwitchOptions(requireContext(), camerasFacings);
                mActivity.showPreviewCameraSwitchDialog(cameraSwitchOptions.sortedEntries, cameraSwitchOptions.getIndexOfCameraNo(camConfig.getCameraNo()));
            }
        }
    };

    private final View.OnClickListener onBtnMPxClickedListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log2.rootTree.d("Button pressed to choose resolution");

            if (cameraAPI == null) return;

            // The timer stays paused while the dialog is open, and onDialogChangeMpx restarts it.
            // The preselected item is the index of the current size in the list, or -1 when
            // indexOf finds no equal Point.
            mTimer.pause();
            final List<Point> pictureSizes = camConfig.getPictureSizes();
            mActivity.showPreviewChangeMpxDialog(CameraUtils.getPictureSizesText(requireContext(), pictureSizes), pictureSizes.indexOf(camConfig.getPictureSize()));
        }
    };

    /**
     * Public API for fragment instance creation without fragment parameters.
     */
    public static CameraPreviewFragment create() {
        return new CameraPreviewFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        Log2.rootTree.d("onAttach");

        // Throws ClassCastException when the hosting activity is of any other type.
        mActivity = (CamStatusActivity) context;
        mActivity.onPreviewFragmentSystemBarsRequest();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.rootTree.d("onCreate");
        super.onCreate(savedInstanceState);

        mTimer = new PreviewTimer();
        // Restores the remaining seconds after recreation; a fresh fragment starts at
        // TIME_COUNT_DOWN. onResume later raises anything below 10 to 10 through start().
        if (savedInstanceState != null && savedInstanceState.containsKey(TIME_COUNTER)) {
            mTimer.setTime(savedInstanceState.getInt(TIME_COUNTER));
        } else {
            mTimer.setTime(TIME_COUNT_DOWN);
        }

        // Rotation is read only here, and all later orientation math uses this stored value.
        mDeviceRotation = CameraUtils.getScreenRotation(requireActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(LayoutRes.fragment_cam_preview, container, false);
    }

    @Override
    public void onDestroyView() {
        // Cleared before the superclass teardown, so isViewCreated already reports false while the
        // view is being destroyed.
        viewCreated = false;
        super.onDestroyView();
        Log2.rootTree.d("onDestroyView");
    }

    public boolean isViewCreated() {
        return viewCreated;
    }

    CamStatusActivity getStatusActivity() {
        return mActivity;
    }

    ProgressBar getProgressBar() {
        return mProgressBar;
    }

    /**
     * Called on return from camera switch dialog
     */
    public void onDialogChangeCamera(int which, int pos) {
        final int[] camerasFacings = camConfig.getCamerasFacings();
        // The timer restarts on any answer. Only a nonzero which with pos inside the option list
        // switches cameras; sortedValues holds camera numbers as strings in dialog order, so pos
        // is mapped through it to the number passed to switchCamera.
        mTimer.start();
        if (which != 0) {
            String[] sortedCameraNo = new CameraUtils.CameraSwitchOptions(requireContext(), camerasFacings).sortedValues;
            if (pos < sortedCameraNo.length) {
                switchCamera(Integer.parseInt(sortedCameraNo[pos]));
            }
        }
    }

    /**
     * Called on return from picture size change dialog
     */
    public void onDialogChangeMpx(int which, int pos) {
        if (cameraAPI == null) return;

        mTimer.start();
        // For a nonzero which, the chosen size is stored as "cameraPictureSize" and forwarded to
        // the activity. setGlobalPictureRatio then reshapes the preview, but only if the new
        // size's ratio differs from the current one by more than 0.01.
        if (which != 0) {
            Point newSize = camConfig.getPictureSizes().get(pos);
            mpxButton.setText(CameraUtils.getFullPictureSizeText(requireContext(), newSize));

            // store settings
            JSONObject jo = new JSONObject();
            CameraUtils.jsonPut(jo, "cameraPictureSize", CameraSettingsManager.composeXYSizeString(newSize));
            camConfig.setCameraSettings(jo);
            mActivity.commandToCamera(jo);

            cameraAPI.setGlobalPictureRatio();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        Log2.rootTree.d("onPause");
        // Pausing stops the countdown, and closeCameraApi releases the camera whenever the
        // fragment leaves the foreground. onResume builds a new controller instead of reusing this
        // one.
        mTimer.pause();

        closeCameraApi();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.rootTree.d("onResume");

        // start() without an argument raises a remaining time below 10 seconds to 10, so a resumed
        // preview does not end almost at once.
        mTimer.start();
        runStartSequence();
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TIME_COUNTER, mTimer.getTime());
    }

    @Override
    public void onStart() {
        super.onStart();
        Log2.rootTree.d("onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log2.rootTree.d("onStop");
    }


    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Log2.rootTree.d("onCreateView");

        // The layout's root must be a RelativeLayout, because it later hosts the preview container
        // at index 0.
        parentLayout = (RelativeLayout) view;

        final View layoutContent = parentLayout.findViewById(ViewIds.camera_preview_inner);
        // Pads the inner content by the system bar and display cutout insets, plus the standard
        // margin on every side. Returning CONSUMED keeps the insets from being passed further
        // down.
        ViewCompat.setOnApplyWindowInsetsListener(layoutContent, (v, insets) -> {
            final Insets in = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            final int margin = (int) getResources().getDimension(R.dimen.activity_standard_margin);
            layoutContent.setPadding(in.left + margin, in.top + margin, in.right + margin, margin + in.bottom);

            return WindowInsetsCompat.CONSUMED;
        });

        // set up widgets
        viewInfo = parentLayout.findViewById(ViewIds.camera_preview_info);
        viewInfo.setText(getString(StringResources.cam_preview_info, mTimer.getTime()));

        mpxButton = parentLayout.findViewById(ViewIds.camera_preview_mpx);
        mpxButton.setOnClickListener(onBtnMPxClickedListener);

        switchBtn = parentLayout.findViewById(ViewIds.camera_preview_switch_cam);
        switchBtn.setOnClickListener(onBtnCameraSwitchClickedListener);

        final Button btnPlusTime = parentLayout.findViewById(ViewIds.camera_preview_add);
        // addTime cancels the running timer, adds 30 seconds to what remains and starts a new
        // countdown.
        btnPlusTime.setOnClickListener(v -> {
            mTimer.addTime(TIME_COUNT_DOWN);
        });
        final Button btnBack = parentLayout.findViewById(ViewIds.camera_preview_done);
        // The camera is released before the activity is told the preview is done.
        btnBack.setOnClickListener(v -> {
            closeCameraApi();
            mActivity.onPreviewFragmentFinished();
        });

        mProgressBar = parentLayout.findViewById(ViewIds.camera_preview_progress);

        // prepare container for preview view
        containerSize = new Point();
        Context context = requireContext();
        // The container fills the parent and is inserted at index 0, behind the buttons. Its
        // onLayout keeps containerSize current and recentres the preview.
        mContainer = new PreviewContainer(context);
        ViewGroup.LayoutParams containerLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mContainer.setBackgroundColor(ContextCompat.getColor(context, ResourceIds3.grey_3));
        parentLayout.addView(mContainer, 0, containerLayout);

        // prepare touch gesture handlers
        mpxButton.setVisibility(View.INVISIBLE);
        // Both buttons stay hidden until runStartSequence finds loaded camera vectors. When
        // loading fails they remain hidden over the bare grey container.
        switchBtn.setVisibility(View.INVISIBLE);
        // All touches land on the parent layout. TouchDragListener feeds each event to the pinch
        // and double-tap detectors before running its own drag logic.
        parentLayout.setOnTouchListener(new TouchDragListener());
        mScaleDetector = new ScaleGestureDetector(context, new PinchZoomListener());
        mGestureDetector = new GestureDetector(context, new DoubleTapZoomListener());
        touchState = TouchState.NONE;
        zoomHandler = new Handler();

        viewCreated = true;
    }

    private void closeCameraApi() {
        // Pending double-tap steps and any delayed error finish are dropped first, so none of them
        // reaches a finished controller. Nulling the field afterwards means a repeated call only
        // clears the handler again, and listeners see no controller.
        if (zoomHandler != null) zoomHandler.removeCallbacksAndMessages(null);

        if (cameraAPI != null) {
            cameraAPI.finish();
            cameraAPI = null;
        }
    }

    /**
     * Method initializes CameraAPI based on user preferences and Android configuration.
     */
    private void runStartSequence() {

        // Runs on every resume: a new CameraSettingsManager rereads the stored settings. When
        // camera vectors are missing the method returns with cameraAPI still null, which leaves
        // the buttons hidden and the gestures inert.
        Context context = requireContext();

        // prepare initiation
        camConfig = new CameraSettingsManager(context, true);
        if (!camConfig.isCameraVectorsLoaded()) return;

        // Building a controller also replaces the container content with that API's preview view,
        // and a Camera2Controller starts its background thread. The camera itself opens once the
        // new view's surface is ready.
        cameraVector = camConfig.getCameraVector();

        // check for Camera version, we have two possibilities only (camera1 and camera2 API)
        cameraAPI = (camConfig.canUseCamera2()) ? new Camera2Controller(context) : new Camera1Controller(context);

        // set up control buttons
        mpxButton.setVisibility(View.VISIBLE);
        mpxButton.setText(CameraUtils.getFullPictureSizeText(context, camConfig.getPictureSize()));
        // The switch button is shown only when there is more than one camera.
        switchBtn.setVisibility(camConfig.getCamerasCount() <= 1 ? View.INVISIBLE : View.VISIBLE);
    }

    private void switchCamera(int cameraNo) {
        Log2.rootTree.d("Switching to camera %d", cameraNo);
        Context context = requireContext();
        // The current zoom is stored before the camera number changes, while camConfig still
        // refers to the old camera.
        cameraAPI.storeZoom();

        JSONObject jo = new JSONObject();
        CameraUtils.jsonPut(jo, "cameraNo", cameraNo);
        camConfig.setCameraSettings(jo);
        // cameraVector must be refreshed before cameraAPI.switchCamera, which clones the new
        // camera's zoom values and opens the camera from the new settings.
        cameraVector = camConfig.getCameraVector();
        mActivity.commandToCamera(jo);

        mpxButton.setText(CameraUtils.getFullPictureSizeText(context, camConfig.getPictureSize()));
        cameraAPI.switchCamera();
    }

    // region Fragment finish handling methods
    private void showErrorAndFinish(String error) {
        showErrorAndFinish(null, error);
    }

    private void showErrorAndFinish(Throwable e, String errorText) {
        // May be called from camera callbacks off the UI thread, so closing and the delayed finish
        // both go through runOnUiThread. closeCameraApi runs, or is queued, before the 3.5 second
        // finish is posted, so its handler clearing does not cancel that finish.
        if (e == null) {
            Log2.rootTree.e("Camera error: %s", errorText);
        } else {
            Log2.rootTree.e(e, "Camera error: %s", errorText);
        }

        mActivity.runOnUiThread(this::closeCameraApi);
        Toast.makeText(requireContext().getApplicationContext(), StringResources.cam_preview_error_cam, Toast.LENGTH_LONG).show();

        mActivity.runOnUiThread(() -> zoomHandler.postDelayed(() -> {
            mActivity.onPreviewFragmentFinished();
        }, 3500));
    }
    // endregion


    public class PreviewContainer extends FrameLayout {
        public PreviewContainer(Context context) {
            super(context);
        }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Records the container size for gestures and preview sizing, then centres the
            // preview. For example, a 1080x1920 container with a 1080x1440 preview gives newLeft 0
            // and newTop 240.
            containerSize.x = right - left;
            containerSize.y = bottom - top;
            Log2.rootTree.d("Container onLayout left:" + left + " top: " + top + " right: " + right + " bottom: " + bottom);

            if (cameraAPI != null) cameraAPI.centerPreviewLayout(left, top, right, bottom);
        }
    }


    /**
     * Controller for old Camera1 API
     */
    public class Camera1Controller extends PreviewController {

        /**
         * camera1 is the open Camera1 device, or null. camera1Zoom is this controller's own clone
         * of the vector's step zoom values, recloned on each camera switch. These field
         * initialisers read cameraVector, so it must be loaded before construction.
         */
        private Camera camera1;
        private CameraSettingsManager.StepZoomValues camera1Zoom = (CameraSettingsManager.StepZoomValues) cameraVector.zoomValues.clone();
        private Camera1SurfaceView mPreview;
        private Camera.CameraInfo mCameraInfo;

        public class Camera1SurfaceView extends SurfaceView implements SurfaceHolder.Callback {

            private final SurfaceHolder mHolder;

            public Camera1SurfaceView(Context context) {
                super(context);
                // Registers itself for surface events; the camera opens only from surfaceCreated,
                // after the view is attached to the container.
                mHolder = getHolder();
                mHolder.addCallback(this);
            }


            private void startPreview() {
                Log2.rootTree.d("Starting preview");

                // Binds the preview to this view's holder. A null camera1 is skipped, and any
                // failure ends the screen.
                try {
                    if (camera1 != null) {
                        camera1.setPreviewDisplay(mHolder);
                        camera1.startPreview();
                    }
                } catch (Throwable ex) {
                    showErrorAndFinish(ex, "Error starting preview");
                }
            }

            @Override
            public void onMeasure(int widthSpec, int heightSpec) {

                // The resolved spec size is kept as is when mPictureRatio is 0.01 or less, which
                // holds before the first setGlobalPictureRatio and right after a camera switch.
                int w = resolveSize(getSuggestedMinimumWidth(), widthSpec);
                int h = resolveSize(getSuggestedMinimumHeight(), heightSpec);

                Log2.rootTree.d("Surface onMeasure %1$dx%2$d", w, h);

                // we have to adjust Surface layout to remove transformations
                if (mPictureRatio > 0.01) {
                    // Width-branch example: a ratio of 1.333 on a 1920x1080 spec is below 1.778,
                    // so the width becomes 1.333 * 1080 = 1440 and the view measures 1440x1080.
                    // centerPreviewLayout then centres it.
                    if (mPictureRatio < w / (float) h) {
                        // ratio is smaller than surface - resize surface to satisfy ratio, shrink width
                        w = (int) (mPictureRatio * h);
                    } else {
                        // ratio is bigger than surface - resize surface to satisfy ratio, shrink height
                        h = (int) (w * mPictureRatio);
                    }

                    Log2.rootTree.d("Surface %1$dx%2$d ratio: %3$.2f ", w, h, w / (float) h);
                }
                setMeasuredDimension(w, h);
            }


            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log2.rootTree.d("Surface created");
                // Opening here guarantees that startPreview has a surface to bind.
                openCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                Log2.rootTree.d("surfaceChanged");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log2.rootTree.d("Surface destroyed");
                // Only stops the preview; the camera is released by finish or switchCamera.
                if (camera1 != null) {
                    camera1.stopPreview();
                }
            }
        }

        /**
         * Camera1API specific constructor for preparation of preview view
         *
         * @param context    Context of call
         */
        public Camera1Controller(Context context) {
            super(context);

            // prepare window
            mContainer.removeAllViews();
            // Any previous preview view is removed, and the new SurfaceView opens the camera once
            // its surface exists.
            mPreview = new Camera1SurfaceView(context);
            mContainer.addView(mPreview);
        }


        /**
         * Used to open camera for old Camera API
         */
        private void openCamera() {
            Log2.rootTree.d("Opening camera1 no.%d", camConfig.getCameraNo());
            try {
                // An already open camera is stopped and released before the selected number is
                // opened.
                if (camera1 != null) {
                    closeCamera();
                }

                camera1 = Camera.open(camConfig.getCameraNo());
                Camera.Parameters parameters = camera1.getParameters();

                // set torch if required
                if (camConfig.isTorchHwSupported() && camConfig.isTorchCurrentlyOn()) {
                    // Torch mode is preferred and flash-on is the fallback; when neither is
                    // listed, the flash mode is left unchanged.
                    List<String> flashModes = parameters.getSupportedFlashModes();
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    }
                }

                // Zoom is applied as a step index taken from camera1Zoom.
                if (camera1Zoom.isZoomSupported()) {
                    parameters.setZoom(camera1Zoom.getZoomIndex());
                }
                if (camConfig.isMeteringToCenter()) {
                    // Camera1 area coordinates span -1000 to 1000 across the frame, so this square
                    // covers the central quarter of the width and of the height, with weight 1.
                    Rect centerCoord = new Rect(-250, -250, 250, 250);
                    List<Camera.Area> areas = Collections.singletonList(new Camera.Area(centerCoord, 1));
                    // Bit 0 of meteringAreas enables the exposure metering area, and bit 1 enables
                    // the focus area.
                    if ((cameraVector.meteringAreas & 0b01) == 0b01)
                        parameters.setMeteringAreas(areas);
                    if ((cameraVector.meteringAreas & 0b10) == 0b10)
                        parameters.setFocusAreas(areas);
                }

                List<String> supportedFocusModes = parameters.getSupportedFocusModes();
                Log2.rootTree.d("Focus modes %s", supportedFocusModes.toString());
                // Continuous-picture focus is set only when the camera lists it; otherwise the
                // camera's default focus mode stays.
                if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }

                camera1.setParameters(parameters);

                Log2.rootTree.d("New camera1 settings loaded");

                // CameraInfo supplies the facing and mount orientation that setDisplayOrientation
                // needs, so it is read before that call.
                mCameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(camConfig.getCameraNo(), mCameraInfo);

                setDisplayOrientation();

                // With mPictureRatio at 0, any picture ratio above 0.01 passes the change check,
                // so the preview size and layout are set here on every open.
                setGlobalPictureRatio();

                mPreview.startPreview();

                mProgressBar.setVisibility(View.GONE);
            } catch (Throwable e) {
                e.printStackTrace();
                // Any failure while opening or configuring ends the screen after the error toast.
                showErrorAndFinish(String.format(Locale.ROOT, "Cannot open camera1 no. %1$d: %2$s", camConfig.getCameraNo(), e.getMessage()));
            }
        }

        /**
         * Closes camera1 if open
         */
        private void closeCamera() {
            // Errors while stopping or releasing are logged and not rethrown, so finish still goes
            // on to remove the view and store the zoom.
            if (camera1 != null) {
                try {
                    Log2.rootTree.d("Closing camera 1");

                    camera1.stopPreview();
                    camera1.release();
                    camera1 = null;
                } catch (Throwable e) {
                    Log2.rootTree.e("Error while closing camera1: %s", e.getMessage());
                }
            }
        }

        /**
         * Removes all preview views from camera window.
         */
        private void removeAllPreviewViews() {
            mContainer.removeAllViews();
        }


        /**
         * Method to set display orientation / rotation for Camera1
         */
        @Override
        public void setDisplayOrientation() {
            if (camera1 == null || mCameraInfo == null) return;

            // Worked example: a back camera mounted at 90 with screen rotation 1 (90 degrees)
            // gives (90 - 90 + 360) % 360 = 0. A front camera at 270 with rotation 0 gives 270,
            // which the mirror step turns into (360 - 270) % 360 = 90.
            int degrees = mDeviceRotation * 90;

            Log2.rootTree.d("screen rotation: %d", degrees);

            int result;
            // front facing camera
            if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (mCameraInfo.orientation + degrees) % 360;
                result = (360 - result) % 360;      // compensate the mirror
                Log2.rootTree.d("camera front facing, display rotation: %s", result);
            } else {  // back facing
                result = (mCameraInfo.orientation - degrees + 360) % 360;
                Log2.rootTree.d("camera back facing, display rotation: %s", result);
            }
            camera1.setDisplayOrientation(result);
        }

        /**
         * Sets surface proportional size to camera picture ratio
         */
        @Override
        public void setGlobalPictureRatio() {

            // Acts only when the picture ratio moved by more than 0.01; a smaller change leaves
            // the preview size and layout as they are.
            float newRatio = camConfig.getPictureSizeRatio();
            if (Math.abs(newRatio - mPictureRatio) > 0.01) {
                Log2.rootTree.d("New camera1 ratio %1$.2f -> %2$.2f", mPictureRatio, newRatio);
                mPictureRatio = newRatio;

                camera1.stopPreview();

                Camera.Parameters parameters = camera1.getParameters();

                // The preview stream size is picked from the camera's preview sizes for the
                // current container size and the new picture ratio, capped at 1920x1080 by
                // getOptimalPreviewSize.
                Point optimalPreviewSize = getOptimalPreviewSize(cameraVector.videoPreviewSizes, containerSize.x, containerSize.y, mPictureRatio);

                parameters.setPreviewSize(optimalPreviewSize.x, optimalPreviewSize.y);

                Log2.rootTree.d("For display size %1$dx%2$d was setup preview %3$dx%4$d", containerSize.x, containerSize.y, optimalPreviewSize.x, optimalPreviewSize.y);

                if (camera1Zoom.isZoomSupported()) {
                    int oldIndex = camera1Zoom.getZoomIndex();
                    int max = parameters.getMaxZoom();
                    // When the reported maximum zoom differs from the stored one, setZoomMaxIndex
                    // may move the index. Only then is the zoom reapplied and marked for storing.
                    if (max != camera1Zoom.getMaxIndex()) {
                        camera1Zoom.setZoomMaxIndex(max);
                        if (oldIndex != camera1Zoom.getZoomIndex()) {
                            parameters.setZoom(camera1Zoom.getZoomIndex());
                            zoomChanged = true;
                        }
                    }
                }
                camera1.setParameters(parameters);
                camera1.startPreview();

                // requestLayout makes onMeasure reshape the SurfaceView to the new ratio.
                mPreview.requestLayout();
            }
        }

        // region Standard controller interface implementation

        @Override
        public Point getPreviewSize() {
            // Returns the view's laid-out size, or null once finish has dropped the view.
            if (mPreview == null) return null;
            return new Point(mPreview.getWidth(), mPreview.getHeight());
        }

        @Override
        public void centerPreviewLayout(int left, int top, int right, int bottom) {
            if (mPreview == null) return;
            // Offsets are integer halves of the free space. They are negative when the preview is
            // larger than the container, which centres it with equal overflow on both sides.
            int newLeft = (right - left - mPreview.getWidth()) / 2;
            int newTop = (bottom - top - mPreview.getHeight()) / 2;
            mPreview.layout(newLeft, newTop, newLeft + mPreview.getWidth(), newTop + mPreview.getHeight());
            Log2.rootTree.d("New preview layout left: %1$d top: %2$d right: %3$d bottom: %4$d", newLeft, newTop, newLeft + mPreview.getWidth(), newTop + mPreview.getHeight());
        }

        @Override
        public void finish() {
            // Releases the camera, removes the view on the UI thread, then stores the zoom if it
            // changed. mPreview is nulled so later layout and size calls do nothing.
            closeCamera();
            mActivity.runOnUiThread(this::removeAllPreviewViews);
            mPreview = null;
            storeZoom();
        }

        @Override
        public void setZoomValue(int zoomPercent, float zoomX_Percent, float zoomY_Percent) {
            if (camera1 == null) return;

            // The centre arguments are ignored because Camera1 zooms only about the centre. When
            // the requested percent maps to the current step index, nothing is written to the
            // camera, and errors while writing are only logged.
            final int oldIndex = camera1Zoom.getZoomIndex();
            camera1Zoom.setZoomValue(zoomPercent);
            if (oldIndex == camera1Zoom.getZoomIndex()) return;

            Log2.rootTree.d("Setting new zoom to %d", camera1Zoom.getZoomValue());
            zoomChanged = true;
            try {
                Camera.Parameters params = camera1.getParameters();
                params.setZoom(camera1Zoom.getZoomIndex());
                camera1.setParameters(params);
            } catch (Throwable e) {
                Log2.rootTree.e("Error when setting zoom: %s", e.getMessage());
            }
        }

        @Override
        public int getZoomMax() {
            return camera1Zoom.getZoomMaxValue();
        }

        @Override
        public int getZoomValue() {
            return camera1Zoom.getZoomValue();
        }

        @Override
        public float getZoomX() {
            // A fixed centre of 50 percent, matching Camera1's centre-only zoom; the gesture code
            // reads it as the zoom centre.
            return 50;
        }

        @Override
        public float getZoomY() {
            return 50;
        }

        @Override
        public void storeZoom() {
            // Writes the step index under "cameraZoom", both to camConfig and as a command to the
            // activity, but only after some zoom change has happened.
            if (!zoomChanged) return;

            JSONObject jo = new JSONObject();
            CameraUtils.jsonPut(jo, "cameraZoom", camera1Zoom.getZoomIndex());
            camConfig.setCameraSettings(jo);
            mActivity.commandToCamera(jo);
        }

        @Override
        public void switchCamera() {
            if (camera1 != null) {
                Log2.rootTree.d("Closing camera 1");
                camera1.stopPreview();
                camera1.release();
                camera1 = null;
            }

            // Resetting the ratio to 0 makes setGlobalPictureRatio, called from openCamera,
            // reapply the preview size for the new camera. The zoom is recloned from the
            // cameraVector that the fragment refreshed before this call.
            mPictureRatio = 0;
            camera1Zoom = (CameraSettingsManager.StepZoomValues) cameraVector.zoomValues.clone();

            // The surface already exists, so the camera is reopened directly instead of waiting
            // for surfaceCreated.
            openCamera();
        }

        @Override
        public void zoomDragTo(PointF p) {
            // not possible for Camera1
        }
        // endregion

    }

    /**
     * Controller for modern Camera2 API
     */
    public class Camera2Controller extends PreviewController {

        /**
         * The TextureView that shows the stream; it is null after finish.
         */
        private Camera2TextureView mPreview;

        /**
         * A {@link Handler} for running tasks in the background.
         */
        private Handler mBackgroundHandler;

        /**
         * An additional thread for running tasks that shouldn't block the UI.
         */
        private HandlerThread mBackgroundThread;

        /**
         * A {@link Semaphore} to prevent the app from exiting before closing the camera.
         */
        private final Semaphore mCameraOpenCloseLock = new Semaphore(1);

        /**
         * A reference to the opened {@link CameraDevice}.
         */
        private CameraDevice mCameraDevice;

        /**
         * A {@link CameraCaptureSession } for camera preview.
         */
        private CameraCaptureSession mCaptureSession;

        /**
         * {@link CaptureRequest.Builder} for the camera preview
         */
        private CaptureRequest.Builder mPreviewRequestBuilder;
        /**
         * The last repeating preview request built from mPreviewRequestBuilder; zoom changes build
         * new requests from the same builder.
         */
        private CaptureRequest mPreviewRequest;

        /**
         * Read in openCamera for the chosen camera id, and used to look up the supported
         * distortion correction modes.
         */
        private CameraCharacteristics characteristics;
        /**
         * The sensor's active array, which is the coordinate space of the crop and metering
         * rectangles built in setZoomRect.
         */
        private Rect sensorSize;
        /**
         * Free zoom values (level and centre in percent), cloned from cameraVector here and again
         * on each switch.
         */
        private CameraSettingsManager.FreeZoomValues camera2Zoom = (CameraSettingsManager.FreeZoomValues) cameraVector.zoomValues.clone();

        /**
         * Receives device open, disconnect and error events on mBackgroundHandler, as passed to
         * manager.openCamera.
         */
        private final CameraDevice.StateCallback mStateCallback = new CameraDeviceCallback(this);
        /**
         * The stream buffer size chosen in setGlobalPictureRatio. It is null before that call, so
         * configureTransform returns early until then.
         */
        private Point mPreviewSize;

        /**
         * Callback for handling events about session states.
         */
        private final CameraCaptureSession.StateCallback captureSessionStateCallback = new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(@NonNull CameraCaptureSession session) {
                // The camera is already closed
                if (mCameraDevice == null) {
                    return;
                }
                Log2.rootTree.d("createCaptureSession onConfigured");

                // The session is kept for later zoom updates. The request adds continuous
                // autofocus, turns off distortion correction on API 28 and later when the camera
                // lists that mode, and applies the zoom crop. It then repeats with callbacks on
                // the background handler; any failure ends the screen.
                mCaptureSession = session;
                try {
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // turn off lens distortion correction
                        if (CameraUtils.isInArray(characteristics.get(CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES), CameraMetadata.DISTORTION_CORRECTION_MODE_OFF)) {
                            mPreviewRequestBuilder.set(CaptureRequest.DISTORTION_CORRECTION_MODE, CameraMetadata.DISTORTION_CORRECTION_MODE_OFF);
                        }
                    }

                    setZoomRect(mPreviewRequestBuilder);

                    // Finally, we start displaying the camera preview.
                    mPreviewRequest = mPreviewRequestBuilder.build();
                    mCaptureSession.setRepeatingRequest(mPreviewRequest, mCaptureCallback, mBackgroundHandler);

                } catch (AndroidException | IllegalStateException e) {
                    showErrorAndFinish(e, "Error setting capture request");
                }
            }

            @Override
            public void onConfigureFailed(
                    @NonNull CameraCaptureSession cameraCaptureSession) {
                // A session that cannot be configured ends the preview screen.
                showErrorAndFinish(new SCException("Configuration of camera failed"), "Error connecting to camera");
            }
        };

        /**
         * A {@link CameraCaptureSession.CaptureCallback} for preview requests.
         */
        private final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
            // Preview results are not inspected; this callback is passed to every
            // setRepeatingRequest call.
            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                           @NonNull TotalCaptureResult result) {
            }
        };

        public class Camera2TextureView extends TextureView implements TextureView.SurfaceTextureListener {

            public Camera2TextureView(Context context) {
                super(context);
                // The camera opens from onSurfaceTextureAvailable, so nothing is opened before the
                // texture exists; size changes re-run configureTransform.
                setSurfaceTextureListener(this);
            }

            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                int width = View.MeasureSpec.getSize(widthMeasureSpec);
                int height = View.MeasureSpec.getSize(heightMeasureSpec);
                if (mPictureRatio > 0.01) {
                    if (mPictureRatio < width / (float) height) {
                        // ratio is smaller than surface - resize surface to satisfy ratio, shrink width
                        width = (int) (mPictureRatio * height);
                    } else {
                        // ratio is bigger than surface - resize surface to satisfy ratio, shrink height
                        height = (int) (width * mPictureRatio);
                    }
                    Log2.rootTree.d("Surface %1$dx%2$d ratio: %3$.2f ", width, height, width / (float) height);
                }
                setMeasuredDimension(width, height);
            }

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface,
                                                  int width, int height) {
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                                    int width, int height) {
                Log2.rootTree.d("+++ onSurfaceTextureSizeChanged to %1$dx%2$d", width, height);
                configureTransform();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the view release the SurfaceTexture; the camera itself is
                // closed through finish.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        }

        /**
         * Camera2API specific constructor for preparation of preview view
         */
        public Camera2Controller(Context context) {
            super(context);

            // prepare window
            mContainer.removeAllViews();
            // Replaces any previous view with a fresh TextureView, whose texture becoming
            // available triggers openCamera.
            mPreview = new Camera2TextureView(context);
            mContainer.addView(mPreview);

            // A separate HandlerThread receives the device callbacks and the repeating request
            // callbacks off the UI thread; finish quits the thread and joins it.
            mBackgroundThread = new HandlerThread("CameraBackground");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }

        CameraPreviewFragment getFragment() {
            return CameraPreviewFragment.this;
        }

        /**
         * The one-permit semaphore is taken in openCamera before manager.openCamera and returned
         * by CameraDeviceCallback when the open resolves. closeCamera takes and returns it, so
         * closing waits for an open that is still in progress.
         */
        Semaphore getOpenCloseLock() {
            return mCameraOpenCloseLock;
        }

        void setCameraDevice(CameraDevice cameraDevice) {
            mCameraDevice = cameraDevice;
        }

        /**
         * Called by CameraDeviceCallback.onOpened after the device is stored, so
         * createCameraPreviewSession sees a non-null mCameraDevice.
         */
        void createSessionFor() {
            createCameraPreviewSession();
        }

        /**
         * Opens the camera selected in the camera settings.
         */
        @SuppressLint("MissingPermission")
        private void openCamera() {
            Log2.rootTree.d("Opening camera2 no.%d", camConfig.getCameraNo());
            try {
                final CameraManager manager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);

                // A physical camera id, when present, is used for reading characteristics; the
                // device itself is opened below by camConfig.getCameraNoId().
                final String cameraNoId = (cameraVector.pid == null) ? cameraVector.id : cameraVector.pid;

                characteristics = manager.getCameraCharacteristics(cameraNoId);

                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // A missing stream configuration map stops the open with an error.
                if (map == null) {
                    throw new SCException("StreamConfigurationMap is null");
                }

                // sensor size is needed for the zoom crop region
                sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                // The ratio and buffer size are set before opening, so the texture already has its
                // size when onOpened creates the session.
                setGlobalPictureRatio();

                // Waits up to 2.5 seconds for an earlier open or close to return the permit.
                if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    showErrorAndFinish(new SCException("Error acquiring camera lock"), "Time out waiting to lock camera opening.");
                }
                manager.openCamera(camConfig.getCameraNoId(), mStateCallback, mBackgroundHandler);
            } catch (AndroidException e) {
                // Each failure type gets its own log text, and every one of them ends the screen
                // through showErrorAndFinish.
                showErrorAndFinish(e, "Error when opening camera");
            } catch (NullPointerException e) {
                // Currently an NPE is thrown when the Camera2API is used but not supported on the
                // device this code runs.
                showErrorAndFinish(e, "Camera2API is used but not supported on the device");
            } catch (InterruptedException e) {
                showErrorAndFinish(e, "Interrupted while trying to lock camera opening.");
            } catch (SecurityException e) {
                showErrorAndFinish(e, "Missing permissions");
            } catch (Throwable e) {
                showErrorAndFinish(e, "Error: " + e.getMessage());
            }
        }

        /**
         * Closes the current {@link CameraDevice}.
         */
        private void closeCamera() {
            Log2.rootTree.d("Closing camera 2");
            try {
                // Blocks until a pending open has been resolved by CameraDeviceCallback. The
                // session is closed before the device, and the finally block returns the permit.
                mCameraOpenCloseLock.acquire();
                if (null != mCaptureSession) {
                    mCaptureSession.close();
                    mCaptureSession = null;
                }
                if (null != mCameraDevice) {
                    mCameraDevice.close();
                    mCameraDevice = null;
                }
            } catch (InterruptedException e) {
                showErrorAndFinish(e, "Interrupted while trying to lock camera closing");
            } finally {
                mCameraOpenCloseLock.release();
            }
            Log2.rootTree.d("Camera 2 closed");
        }

        /**
         * Removes all preview views from camera window.
         */
        private void removeAllPreviewViews() {
            mContainer.removeAllViews();
        }


        /**
         * Configures the necessary {@link android.graphics.Matrix} transformation to `mPreview`.
         * This method should not to be called until the camera preview size is determined in
         * openCamera, or until the size of `mPreview` is fixed.
         */
        private void configureTransform() {
            // Returns until both the view and the chosen buffer size exist. It is called again
            // from onSurfaceTextureSizeChanged and setDisplayOrientation.
            if (null == mPreview || null == mPreviewSize) {
                return;
            }

            Log2.rootTree.d("+++ mPreview is %1$dx%2$d", mPreview.getWidth(), mPreview.getHeight());

            Matrix matrix = new Matrix();
            Log2.rootTree.d("+++ mPreviewSize is %1$dx%2$d", mPreviewSize.x, mPreviewSize.y);

            int rotationSteps = mDeviceRotation * 90;
            // we have to adjust mirror transformation of front camera
            int front = (camConfig.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) ? 1 : -1;
            // front is 1 for a front camera and -1 otherwise, so the screen rotation is subtracted
            // for front cameras and added for back ones. For example, a back sensor at 90 with
            // rotation 1 gives (90 + 90 + 360) % 360 = 180, which takes the first branch below.
            int neededRotation = (camConfig.getSensorOrientation() - rotationSteps * front + 360) % 360;

            float wp = mPreviewSize.x;
            float hp = mPreviewSize.y;
            float ratio = wp / hp;

            // First-branch example: a 1920x1080 view, a 1440x1080 buffer (ratio 1.333) and a
            // picture ratio of 1.333 give scaleX = scaleY = 1. The matrix then scales x by 1080 /
            // 1920 = 0.5625 and y by 1920 / 1080 = 1.778 about the view centre, before rotating.
            if (neededRotation % 180 == 0) {
                float scaleX;   // must be in interval <ratio:1>
                float scaleY;   // must be in interval <1:ratio>
                if (mPictureRatio < ratio) {
                    // making wider
                    scaleX = 1;
                } else {
                    // making taller
                    scaleX = mPictureRatio / ratio;
                }
                if (mPictureRatio < ratio) {
                    // making wider
                    scaleY = ratio / mPictureRatio;
                } else {
                    // making taller
                    scaleY = 1;
                }

                float finalScale = Math.max(scaleX, scaleY);
                Log2.rootTree.d("+++ scaleX=%1$.2f  scaleY=%2$.2f  final scale=%3$.2f", scaleX, scaleY, finalScale);
                matrix.setScale((float) mPreview.getHeight() / mPreview.getWidth() / scaleY * finalScale,
                        (float) mPreview.getWidth() / mPreview.getHeight() / scaleX * finalScale, mPreview.getWidth() / 2f, mPreview.getHeight() / 2f);
            } else {
                // Second-branch example: a buffer ratio of 1.333 and a picture ratio of 1.778 give
                // scaleX = 1.333 / 1.778 = 0.75, scaleY = 1 and a final scale of 1. So x is scaled
                // by 1 / 0.75 = 1.333 and y by 1.
                float scaleX;   // must be in interval <ratio:1>
                float scaleY;   // must be in interval <1:ratio>
                if (mPictureRatio < ratio) {
                    // making wider
                    scaleX = 1;
                } else {
                    // making taller
                    scaleX = ratio / mPictureRatio;
                }
                if (mPictureRatio < ratio) {
                    // making wider
                    scaleY = mPictureRatio / ratio;
                } else {
                    // making taller
                    scaleY = 1;
                }
                float finalScale = Math.max(scaleX, scaleY);
                Log2.rootTree.d("+++ scaleX=%1$.2f  scaleY=%2$.2f  final scale=%3$.2f", scaleX, scaleY, finalScale);
                matrix.setScale(1f / scaleX * finalScale, 1f / scaleY * finalScale, mPreview.getWidth() / 2f, mPreview.getHeight() / 2f);
            }


            // The rotation, by minus the screen rotation in degrees, is applied after the scaling
            // and about the view centre.
            matrix.postRotate(-rotationSteps, mPreview.getWidth() / 2f, mPreview.getHeight() / 2f);
            mPreview.setTransform(matrix);
        }


        /**
         * Creates a new {@link CameraCaptureSession} for camera preview.
         */
        private void createCameraPreviewSession() {
            try {
                // We set up a CaptureRequest.Builder with the output Surface.
                SurfaceTexture texture = mPreview.getSurfaceTexture();

                // The texture's default buffer size was set in setGlobalPictureRatio before
                // opening, so this Surface carries the chosen preview size. The builder uses the
                // preview template with this surface as its only target.
                Surface previewSurface = new Surface(texture);
                mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                mPreviewRequestBuilder.addTarget(previewSurface);

                // Set torch if required
                if (camConfig.isTorchHwSupported() && camConfig.isTorchCurrentlyOn()) {
                    mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                }


                // API 29 and a physical camera id: use session configuration
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cameraVector.pid != null) {
                    // select physical camera of a logical multi camera
                    OutputConfiguration configuration = new OutputConfiguration(previewSurface);
                    // On API 29 and later, when a physical id is present, an OutputConfiguration
                    // routes the stream to that physical camera of the logical device. Session
                    // callbacks then run on the activity's main executor.
                    configuration.setPhysicalCameraId(cameraVector.pid);

                    mCameraDevice.createCaptureSession(new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, Collections.singletonList(configuration), mActivity.getMainExecutor(), captureSessionStateCallback));
                } else {
                    // A null handler makes the session callbacks run on the calling thread's
                    // looper, which is the background thread when this is reached from onOpened.
                    mCameraDevice.createCaptureSession(Collections.singletonList(previewSurface), captureSessionStateCallback, null);
                }
            } catch (AndroidException | IllegalStateException e) {
                showErrorAndFinish(e, "Error creating capture request");
            }
        }

        private void setZoomRect(CaptureRequest.Builder builder) {
            // The zoom centre arrives in screen percent (0 to 100 on each axis) and is turned into
            // a crop rectangle in sensor pixels.
            float x = camera2Zoom.getZoomX();
            float y = camera2Zoom.getZoomY();
            // Quarter turns between sensor and screen. For example, a 90-degree sensor (1) on an
            // unrotated screen (0) gives 1, so a centre at x 30, y 50 becomes x 50, y 70 in sensor
            // percent.
            final int rotation = (getSensorRotation() - mDeviceRotation + 4) % 4;
            switch (rotation) {
                case 1: // sensor is 90 degrees ahead of device - we have to swap coordinates and mirror one axis
                    x = camera2Zoom.getZoomY();
                    y = 100 - camera2Zoom.getZoomX();
                    break;
                case 2:     // sensor is 180 degrees ahead of device
                    x = 100 - camera2Zoom.getZoomX();
                    y = 100 - camera2Zoom.getZoomY();
                    break;
                case 3:     // sensor is 270 degrees ahead of device
                    x = 100 - camera2Zoom.getZoomY();
                    y = camera2Zoom.getZoomX();
                    break;
                default:
                    break;
            }
            if (camConfig.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // front camera is mirrored against its screen
                y = 100 - y;
            }

            final float wAvailable = sensorSize.width();
            final float hAvailable = sensorSize.height();

            // wAvailableRatio compares the sensor aspect with the picture aspect. A 4000x3000
            // sensor with ratio 1.778 gives 4000 / (1.778 * 3000) = 0.75, so y is squeezed toward
            // the middle: scaledY = 12.5 + 0.75 * y, mapping 0 to 12.5 and 50 to 50.
            final float wAvailableRatio = wAvailable / (camConfig.getPictureSizeRatio() * hAvailable);
            // We keep center when scaling the picture
            final float scaledY = (1 - wAvailableRatio) * 100f / 2f + y * wAvailableRatio;
            // A picture narrower than the sensor squeezes x instead, using the inverse. For
            // example, ratio 1.0 on a 1.333 sensor gives hAvailableRatio 0.75, so x 0 becomes
            // 12.5.
            if (camConfig.getPictureSizeRatio() < sensorSize.width() / (float) sensorSize.height()) {
                float hAvailableRatio = 1 / wAvailableRatio;
                // We keep center when scaling the picture
                x = x * hAvailableRatio + (1 - hAvailableRatio) * 100f / 2f;
            } else {
                y = scaledY;
            }

            // X, Y is now in percent, we transform it back to x,y
            int centerX = Math.round(sensorSize.width() * x / 100);
            int centerY = Math.round(sensorSize.height() * y / 100);
            // The crop half-size is the sensor half-size divided by the zoom factor. Zoom 200 on a
            // 4000x3000 sensor gives xCrop 1000 and yCrop 750, so a centre at 2000,1500 yields the
            // rectangle from 1000,750 to 3000,2250.
            int xCrop = Math.round(0.5f * sensorSize.width() * 100f / camera2Zoom.getZoomValue());
            int yCrop = Math.round(0.5f * sensorSize.height() * 100f / camera2Zoom.getZoomValue());

            Rect zoomRect = new Rect(centerX - xCrop, centerY - yCrop, centerX + xCrop, centerY + yCrop);
            builder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            if (camConfig.isMeteringToCenter()) {
                // When metering to the centre, a rectangle a quarter of the crop's width and
                // height around its centre is used. Bit 0 of meteringAreas enables the exposure
                // region, bit 1 the focus region and bit 2 the white balance region.
                MeteringRectangle[] rect = { new MeteringRectangle(getMeteringRect(zoomRect, 0.25f), 1) };
                if ((cameraVector.meteringAreas & 0b0001) == 0b0001) {
                    builder.set(CaptureRequest.CONTROL_AE_REGIONS, rect);
                }
                if ((cameraVector.meteringAreas & 0b0010) == 0b0010) {
                    builder.set(CaptureRequest.CONTROL_AF_REGIONS, rect);
                }
                if ((cameraVector.meteringAreas & 0b0100) == 0b0100) {
                    builder.set(CaptureRequest.CONTROL_AWB_REGIONS, rect);
                }
            }
        }

        private Rect getMeteringRect(Rect rect, float relativeArea) {
            // Example: a 2000x1500 crop centred at 2000,1500 with 0.25 gives half-sizes of 250 and
            // 187 (truncated), so the result runs from 1750,1313 to 2250,1687.
            int xChange = (int) (rect.width() * relativeArea / 2f);
            int xLeft = rect.centerX() - xChange;
            int xRight = rect.centerX() + xChange;
            int yChange = (int) (rect.height() * relativeArea / 2f);
            int yTop = rect.centerY() - yChange;
            int yBottom = rect.centerY() + yChange;
            return new Rect(xLeft, yTop, xRight, yBottom);
        }

        // region Standard controller interface implementation

        @Override
        public Point getPreviewSize() {
            if (mPreview == null) return null;
            return new Point(mPreview.getWidth(), mPreview.getHeight());
        }

        @Override
        public void centerPreviewLayout(int left, int top, int right, int bottom) {
            if (mPreview == null) return;
            // Same centring as in Camera1Controller; the offsets are negative when the view
            // exceeds the container.
            int newLeft = (right - left - mPreview.getWidth()) / 2;
            int newTop = (bottom - top - mPreview.getHeight()) / 2;
            mPreview.layout(newLeft, newTop, newLeft + mPreview.getWidth(), newTop + mPreview.getHeight());
            Log2.rootTree.d("New preview layout left: %1$d top: %2$d right: %3$d bottom: %4$d", newLeft, newTop, newLeft + mPreview.getWidth(), newTop + mPreview.getHeight());
        }

        @Override
        public void finish() {
            // The camera is closed first. Then quitSafely and join let the background thread
            // finish its queued work and end before the handler is dropped. After that the views
            // are removed on the UI thread and a changed zoom is stored.
            closeCamera();

            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                showErrorAndFinish(e, "Error waiting for camera background thread");
            }
            mActivity.runOnUiThread(this::removeAllPreviewViews);

            mPreview = null;
            storeZoom();
        }

        @Override
        public void setZoomValue(int zoomPercent, float zoomX_Percent, float zoomY_Percent) {
            // Ignored until a session is running. The new values replace the zoom state, and the
            // repeating request is rebuilt from the same builder with fresh crop and metering
            // regions.
            if (mCameraDevice == null || mCaptureSession == null) return;

            camera2Zoom.setZoomValues(zoomPercent, zoomX_Percent, zoomY_Percent);
            zoomChanged = true;

            try {
                Log2.rootTree.d("New zoom %1$d at %2$.1f x %3$.1f", zoomPercent, zoomX_Percent, zoomY_Percent);

                setZoomRect(mPreviewRequestBuilder);
                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
            } catch (AndroidException e) {
                showErrorAndFinish(e, "Error while setting zoom value");
            }

        }

        @Override
        public int getZoomMax() {
            return camera2Zoom.getZoomMaxValue();
        }

        @Override
        public int getZoomValue() {
            return camera2Zoom.getZoomValue();
        }

        @Override
        public float getZoomX() {
            return camera2Zoom.getZoomX();
        }

        @Override
        public float getZoomY() {
            return camera2Zoom.getZoomY();
        }

        @Override
        public void storeZoom() {
            // Stores the zoom percent under "zoom", adding "zoomX" and "zoomY" only for free zoom.
            // Nothing is written until some zoom change has happened.
            if (!zoomChanged) return;

            JSONObject jo = new JSONObject();
            CameraUtils.jsonPut(jo, "zoom", camera2Zoom.getZoomValue());
            if (camera2Zoom.isFreeZoom()) {
                CameraUtils.jsonPut(jo, "zoomX", camera2Zoom.getZoomX());
                CameraUtils.jsonPut(jo, "zoomY", camera2Zoom.getZoomY());
            }
            camConfig.setCameraSettings(jo);
            mActivity.commandToCamera(jo);
        }

        public int getSensorRotation() {
            // Converts the sensor orientation from degrees to quarter turns; any value other than
            // 90, 180 or 270 counts as 0.
            switch (cameraVector.sensorOrientation) {
                case 90:
                    return 1;
                case 180:
                    return 2;
                case 270:
                    return 3;
                case 0:
                default:
                    return 0;
            }
        }

        @Override
        public void setGlobalPictureRatio() {
            float newRatio = camConfig.getPictureSizeRatio();
            // Does nothing when the ratio moved by 0.01 or less, so repeated calls with the same
            // size do not reset the buffer.
            if (Math.abs(newRatio - mPictureRatio) <= 0.01) return;

            Log2.rootTree.d("New camera1 ratio %1$.2f -> %2$.2f", mPictureRatio, newRatio);
            mPictureRatio = newRatio;

            Log2.rootTree.d("+++ Searching preview sizes: %s", CameraUtils.listPointToString(cameraVector.videoPreviewSizes));

            // The buffer size is chosen for a fixed target of 1.3333 rather than for newRatio.
            // newRatio shapes the view through onMeasure and configureTransform.
            mPreviewSize = getOptimalPreviewSize(cameraVector.videoPreviewSizes, containerSize.x, containerSize.y, 1.3333f);

            Log2.rootTree.d("For display size %1$dx%2$d and ratio %3$.2f was setup preview %4$dx%5$d", containerSize.x, containerSize.y, newRatio, mPreviewSize.x, mPreviewSize.y);

            // The surface texture must already exist here. On first use the caller is openCamera,
            // which runs from onSurfaceTextureAvailable.
            SurfaceTexture texture = mPreview.getSurfaceTexture();
            texture.setDefaultBufferSize(mPreviewSize.x, mPreviewSize.y);
            mPreview.requestLayout();
        }

        @Override
        public void setDisplayOrientation() {
            if (mPreview == null) return;
            configureTransform();
        }

        @Override
        public void switchCamera() {
            try {
                // Resetting the ratio forces setGlobalPictureRatio to run again inside openCamera.
                // The texture already exists, so the camera reopens at once, with zoom recloned
                // from the refreshed cameraVector.
                mPictureRatio = 0;
                closeCamera();
                camera2Zoom = (CameraSettingsManager.FreeZoomValues) cameraVector.zoomValues.clone();
                openCamera();
            } catch (Throwable e) {
                showErrorAndFinish(e, "Error switching camera");
            }
        }

        @Override
        public void zoomDragTo(PointF pos) {
            // Moves only the zoom centre and keeps the level; it is ignored while no session is
            // active.
            if (mCameraDevice == null || mCaptureSession == null) return;
            camera2Zoom.setZoomXY(pos.x, pos.y);
            zoomChanged = true;

            try {
                setZoomRect(mPreviewRequestBuilder);
                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
            } catch (AndroidException e) {
                showErrorAndFinish(e, "Error while dragging zoom");
            }
        }
        // endregion
    }

    /**
     * Abstract type covers Camera1 API and Camera2 API
     */
    public abstract static class PreviewController {
        /**
         * zoomChanged is raised by every applied zoom change and gates storeZoom. mPictureRatio is
         * 0 until a ratio is set, and both preview views' onMeasure read it.
         */
        boolean zoomChanged;
        Context context;
        float mPictureRatio;

        /**
         * Private, yet the controller subclasses can call it because they are nested in the same
         * top-level class.
         */
        private PreviewController(Context context) {
            this.context = context;
            mPictureRatio = 0;
            zoomChanged = false;
        }

        /**
         * Chooses the most appropriate preview size for chosen resolution, resulting preview size must not exceed FHD
         *
         * @param sizes  List of supported sizes
         * @param width  Display width
         * @param height Display height
         * @param ratio  Desired picture ratio
         * @return Chosen optimal size for preview
         */
        public Point getOptimalPreviewSize(List<Point> sizes, int width, int height, float ratio) {

            // Works in two passes over sizes no larger than 1920x1080. The first pass finds the
            // available aspect ratio nearest the desired one. The second pass looks only at sizes
            // within 0.1 of that ratio: it takes the height closest to the display height when the
            // desired ratio is narrower than the display, and the closest width otherwise.
            final double minRatioDifferenceTolerated = 0.1;

            float displayRatio = width / (float) height;

            int choosenSize = 0;
            float sizeDiff = Float.MAX_VALUE;
            float ratioDiff = Float.MAX_VALUE;
            float baseRatio = 1f;
            for (int i = 0; i < sizes.size(); i++) {
                // limit ourselves to FHD (or bellow)
                if (sizes.get(i).x > 1920 || sizes.get(i).y > 1080) continue;

                float r = sizes.get(i).x / (float) sizes.get(i).y;
                float d = r - ratio;
                if (Math.abs(d) < ratioDiff) {
                    ratioDiff = Math.abs(d);
                    baseRatio = r;
                }
            }
            // Example: sizes 1920x1080, 1440x1080 and 1280x960, a 2280x1080 display and ratio
            // 1.3333. The base ratio is 1.333, from 1440x1080. Since 1.3333 is below 2.11, heights
            // are compared, and 1440x1080 wins with a difference of 0.
            for (int i = 0; i < sizes.size(); i++) {
                // limit ourselves to FHD (or bellow)
                if (sizes.get(i).x > 1920 || sizes.get(i).y > 1080) continue;

                float r = sizes.get(i).x / (float) sizes.get(i).y;
                if (Math.abs(r - baseRatio) > minRatioDifferenceTolerated) continue;

                if (ratio < displayRatio) {
                    if (Math.abs(sizes.get(i).y - height) < sizeDiff) {
                        sizeDiff = Math.abs(sizes.get(i).y - height);
                        choosenSize = i;
                    }
                } else {
                    if (Math.abs(sizes.get(i).x - width) < sizeDiff) {
                        sizeDiff = Math.abs(sizes.get(i).x - width);
                        choosenSize = i;
                    }
                }
            }

            // If no size passes both filters, index 0 is returned whatever its size; an empty list
            // throws IndexOutOfBoundsException.
            return sizes.get(choosenSize);
        }

        abstract public void setDisplayOrientation();

        abstract public void setGlobalPictureRatio();

        abstract public Point getPreviewSize();

        abstract public void centerPreviewLayout(int left, int top, int right, int bottom);

        abstract public void finish();

        abstract public void setZoomValue(int zoomPercent, float zoomX_Percent, float zoomY_Percent);

        abstract public int getZoomMax();

        abstract public int getZoomValue();

        abstract public float getZoomX();

        abstract public float getZoomY();

        abstract public void storeZoom();

        abstract public void switchCamera();

        abstract public void zoomDragTo(PointF position);

    }

    /**
     * DRAG follows a one-finger move, ZOOM a pinch, and NONE covers every other moment.
     */
    public enum TouchState {
        NONE, DRAG, ZOOM
    }

    /**
     * Preview timer class handles preview timing and displays remaining time in view.
     * When time runs out, action to finish fragment is called.
     */
    public class PreviewTimer {
        /**
         * Remaining seconds, updated on each tick and saved across recreation. mTimer is the
         * running CountDownTimer, or null while paused.
         */
        private int mCountDown;
        private CountDownTimer mTimer;

        public void addTime(int sec) {
            // Cancelling first keeps only one CountDownTimer running.
            cancel();
            mCountDown += sec;
            start();
        }

        public void cancel() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        public int getTime() {
            return mCountDown;
        }

        public void pause() {
            cancel();
        }

        public void setTime(int sec) {
            mCountDown = sec;
        }

        public void start() {
            // A countdown below 10 seconds is raised to 10.
            if (mCountDown < 10) mCountDown = 10;
            start(mCountDown);
        }

        public void start(int sec) {
            // Restarting cancels any running timer, so at most one countdown ticks; start(int)
            // applies no minimum.
            if (mTimer != null) cancel();
            mCountDown = sec;
            viewInfo.setText(getString(StringResources.cam_preview_info, mCountDown));

            mTimer = new CountDownTimer(mCountDown * 1000L, 1000L) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // The int cast applies to millisUntilFinished before the division, which then
                    // truncates; for example, 29400 ms shows 29.
                    mCountDown = (int) millisUntilFinished / 1000;
                    viewInfo.setText(getString(StringResources.cam_preview_info, mCountDown));
                }

                @Override
                public void onFinish() {
                    Log2.rootTree.d("Timer finished");
                    // Expiry releases the camera and ends the preview screen, just as the Done
                    // button does.
                    closeCameraApi();
                    mActivity.onPreviewFragmentFinished();
                }
            }.start();

            Log2.rootTree.d("Timer set to " + mCountDown + " sec");
        }
    }

    public class TouchDragListener implements View.OnTouchListener {
        private final PointF dragDelta = new PointF();
        private final PointF requiredPos = new PointF();
        private float startZoomX;
        private float startZoomY;
        private float lastX;
        private float lastY;
        private long lastMoveRequest;

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {

            // Every event reaches both detectors. Only the drag logic below is limited to one
            // event per 100 ms, and events skipped by that limit return false.
            mScaleDetector.onTouchEvent(event);
            mGestureDetector.onTouchEvent(event);
            if (System.currentTimeMillis() - lastMoveRequest < 100) return false;
            lastMoveRequest = System.currentTimeMillis();

            // Without a controller or zoom support, touches are consumed with no effect.
            if (cameraAPI == null || !camConfig.isCameraZoomSupported()) return true;
            if (touchState == TouchState.NONE || touchState == TouchState.DRAG) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // At drag start the current zoom centre and finger position are
                        // remembered; later moves accumulate against this start.
                        touchState = TouchState.DRAG;
                        startZoomX = cameraAPI.getZoomX();
                        startZoomY = cameraAPI.getZoomY();
                        lastX = event.getX();
                        lastY = event.getY();

                        dragDelta.set(0, 0);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchState == TouchState.DRAG) {
                            sendDragRequest(event);
                        }

                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        if (touchState == TouchState.DRAG) {
                            sendDragRequest(event);
                        }
                        // Lifting the finger sends one last drag update and ends the drag.
                        touchState = TouchState.NONE;
                        break;
                }
            }

            return true;
        }

        private void sendDragRequest(MotionEvent event) {
            if (cameraAPI == null) return;
            // Drags need a laid-out container and free zoom; step-zoom cameras ignore them.
            if (containerSize.x <= 0 || !camConfig.isFreeZoom()) return;

            // The finger movement is subtracted, so the delta grows opposite to the finger and the
            // zoom centre moves against it.
            dragDelta.offset(lastX - event.getX(), lastY - event.getY());
            lastX = event.getX();
            lastY = event.getY();

            // The zoom centre must stay 5000 / zoom percent away from each edge, which is half the
            // visible span. For example, zoom 200, a 1000 px width and a start centre of 50 allow
            // deltas from (25 - 50) * 10 * 2 = -500 to +500 px.
            final float zoomVal = cameraAPI.getZoomValue();
            // prohibit move going out of screen
            final float neededMinDeltaX = ((5000f / zoomVal) - startZoomX) * containerSize.x / 100f * zoomVal / 100f;
            final float neededMaxDeltaX = ((100f - 5000f / zoomVal) - startZoomX) * containerSize.x / 100f * zoomVal / 100f;
            final float neededMinDeltaY = ((5000f / zoomVal) - startZoomY) * containerSize.y / 100f * zoomVal / 100f;
            final float neededMaxDeltaY = ((100f - 5000f / zoomVal) - startZoomY) * containerSize.y / 100f * zoomVal / 100f;

            dragDelta.x = androidx.core.math.MathUtils.clamp(dragDelta.x, neededMinDeltaX, neededMaxDeltaX);
            dragDelta.y = androidx.core.math.MathUtils.clamp(dragDelta.y, neededMinDeltaY, neededMaxDeltaY);

            // because dragDelta is in pixels we have to transform it back into percentage while respecting current zoom
            // for x  -- we need width of preview surface and its scaling, alas we need width of screen, because scaling of preview surface is applied to whole screen
            float neededX = dragDelta.x / containerSize.x * 100f * 100f / zoomVal;
            float neededY = dragDelta.y / containerSize.y * 100f * 100f / zoomVal;
            // Continuing the example, a 500 px delta becomes 500 / 1000 * 100 * 100 / 200 = 25
            // percent, moving the centre from 50 to 75, the edge limit.
            requiredPos.set(startZoomX + neededX, startZoomY + neededY);

            cameraAPI.zoomDragTo(requiredPos);
        }
    }

    public class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float mScaleFactor;
        private int startZoom;
        private float lastDragX;
        private float lastDragY;
        private long lastRequestTime;

        @Override
        public boolean onScale(ScaleGestureDetector sgd) {
            if (cameraAPI == null || !camConfig.isCameraZoomSupported()) return false;
            if (containerSize.x <= 0) return false;

            Point sz = cameraAPI.getPreviewSize();
            if (sz == null) return false;

            // mScaleFactor accumulates from onScaleBegin and is clamped so that startZoom times it
            // stays between 100 and the maximum; startZoom 200 with a maximum of 800 allows 0.5 to
            // 4.
            mScaleFactor = androidx.core.math.MathUtils.clamp(mScaleFactor * sgd.getScaleFactor(), 100f / startZoom, cameraAPI.getZoomMax() / (float) startZoom);

            int intZoom = (int) (mScaleFactor * startZoom);
            // Requests are limited to one per 100 ms, but the factor keeps accumulating, so no
            // scaling is lost.
            if (System.currentTimeMillis() - lastRequestTime < 100) return true;
            lastRequestTime = System.currentTimeMillis();

            float zoomX = 50;
            float zoomY = 50;

            if (camConfig.isFreeZoom()) {
                // do the center adjustment after a change of zoom level

                int currentZoomValue = cameraAPI.getZoomValue();
                // The offsets locate the centred preview inside the container, so the focus point
                // is expressed in percent of the preview itself.
                int wOffset = (containerSize.x - sz.x) / 2;
                int hOffset = (containerSize.y - sz.y) / 2;

                float currentPivotX = (sgd.getFocusX() - wOffset) * 100f / sz.x;
                float currentPivotY = (sgd.getFocusY() - hOffset) * 100f / sz.y;

                float zoomCompensationX = (currentPivotX - CENTER) * 100f;
                currentPivotX = cameraAPI.getZoomX();

                float zoomCompensationY = (currentPivotY - CENTER) * 100f;
                currentPivotY = cameraAPI.getZoomY();

                // compute pivot change because of fingers movement between two subsequent onScale calls
                float pivotChangeX = (lastDragX - sgd.getFocusX()) * 100f / sz.x * 100f / intZoom;
                // The pivot change adds the finger movement between calls as a pan, converted to
                // percent at the new zoom level.
                float pivotChangeY = (lastDragY - sgd.getFocusY()) * 100f / sz.y * 100f / intZoom;

                lastDragX = sgd.getFocusX();
                lastDragY = sgd.getFocusY();

                // keep the focus point in place while the zoom level changes
                zoomX = zoomCompensationX / currentZoomValue + currentPivotX - zoomCompensationX / intZoom + pivotChangeX;
                // This keeps the point under the fingers fixed. With focus at 75 percent, centre
                // 50 and zoom going from 100 to 200, the compensation is 2500 and zoomX = 25 + 50
                // - 12.5 = 62.5. The visible range is then 37.5 to 87.5, with 75 at its 75 percent
                // point.
                zoomY = zoomCompensationY / currentZoomValue + currentPivotY - zoomCompensationY / intZoom + pivotChangeY;

                // 5000 / zoom is half the visible span in percent, and clamping keeps the crop
                // inside the picture; zoom 200, for example, limits the centre to 25 through 75.
                float tolerance = 5000f / intZoom;

                // prohibit movement off picture bonds
                zoomX = androidx.core.math.MathUtils.clamp(zoomX, tolerance, 100f - tolerance);
                zoomY = androidx.core.math.MathUtils.clamp(zoomY, tolerance, 100f - tolerance);
            }


            Log2.rootTree.d("Zoom required %1$d, zoomX: %2$.1f, zoomY: %3$.1f", intZoom, zoomX, zoomY);
            cameraAPI.setZoomValue(intZoom, zoomX, zoomY);

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector sgd) {
            if (cameraAPI == null || !camConfig.isCameraZoomSupported()) return false;
            // Entering ZOOM blocks drag handling; the factor starts at 1, relative to the current
            // zoom level and focus.
            touchState = TouchState.ZOOM;
            Log2.rootTree.d("Scale begin focusX: %f", sgd.getFocusX());

            mScaleFactor = 1.0f;

            startZoom = cameraAPI.getZoomValue();
            lastDragX = sgd.getFocusX();
            lastDragY = sgd.getFocusY();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector sgd) {
            // Returning to NONE lets a following one-finger drag be handled again.
            touchState = TouchState.NONE;
            super.onScaleEnd(sgd);
        }
    }


    public class DoubleTapZoomListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * A double tap animates the zoom in 10 steps posted 100 ms apart on zoomHandler, which
         * closeCameraApi clears.
         */
        private static final int ZOOM_INOUT_STEPS = 10;
        private static final int ZOOM_INOUT_DELAY = 100;

        private void applyZoom(int zoom, float zoomX, float zoomY) {
            // A step that runs when no controller exists does nothing.
            if (cameraAPI == null) return;
            cameraAPI.setZoomValue(zoom, zoomX, zoomY);
        }

        private Runnable zoomInOut(int zoom, float zoomX, float zoomY) {
            return () -> applyZoom(zoom, zoomX, zoomY);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (cameraAPI == null || containerSize.x == 0) return false;

            final float intZoom = cameraAPI.getZoomValue();
            // At exactly 100 percent the tap zooms in to the smaller of the maximum and 400; at
            // any other level it zooms back out to 100.
            if (intZoom == 100) {
                Point sz = cameraAPI.getPreviewSize();
                if (sz == null) return false;

                final float targetZoom = Math.min(cameraAPI.getZoomMax(), 400);
                // The steps grow geometrically. For a target of 400 the factor is 4^(1/10), about
                // 1.149, giving roughly 115, 132, 152 and so on up to about 400.
                final float zoomStep = (float) Math.pow(targetZoom / 100f, 1f / ZOOM_INOUT_STEPS);
                float step = intZoom;
                float zoomX = CENTER;
                float zoomY = CENTER;
                if (camConfig.isFreeZoom()) {
                    int wOffset = (containerSize.x - sz.x) / 2;
                    int hOffset = (containerSize.y - sz.y) / 2;
                    zoomX = (e.getX() - wOffset) * 100f / sz.x;
                    zoomY = (e.getY() - hOffset) * 100f / sz.y;

                    final float tolerance = 5000f / targetZoom;
                    float zoomTempX = androidx.core.math.MathUtils.clamp(zoomX, tolerance, 100f - tolerance);
                    float zoomTempY = androidx.core.math.MathUtils.clamp(zoomY, tolerance, 100f - tolerance);

                    // The tap point is clamped for the target zoom, then normalised to -1..1 of
                    // its allowed range. For example, a tap at 90 with target 400 has tolerance
                    // 12.5, clamps to 87.5 and normalises to 1.
                    zoomX = (zoomTempX - CENTER) / (CENTER - tolerance);
                    zoomY = (zoomTempY - CENTER) / (CENTER - tolerance);

                    for (int i = 0; i < ZOOM_INOUT_STEPS; i++) {
                        step = step * zoomStep;

                        // Each step scales the normalised offset by that step's allowed range, so
                        // the centre drifts from the middle toward the tap. Step 115 gives 50 -
                        // 43.5 = 6.5 and a centre of 56.5, while step 400 gives 37.5 and a centre
                        // of 87.5.
                        final float specialCompensation = CENTER - 5000f / step;
                        float xx = specialCompensation * zoomX + CENTER;
                        float yy = specialCompensation * zoomY + CENTER;

                        zoomHandler.postDelayed(zoomInOut(Math.round(step), xx, yy), i * ZOOM_INOUT_DELAY);
                    }
                } else {
                    for (int i = 0; i < ZOOM_INOUT_STEPS; i++) {
                        step = step * zoomStep;

                        zoomHandler.postDelayed(zoomInOut(Math.round(step), zoomX, zoomY), i * ZOOM_INOUT_DELAY);
                    }
                }

            } else {
                // Zooming out reverses the path: the current centre is normalised with the current
                // zoom. Because the allowed range shrinks to 0 at zoom 100, the last step returns
                // the centre to 50.
                final float zoomStep = (float) Math.pow(100f / intZoom, 1f / ZOOM_INOUT_STEPS);
                float step = intZoom;

                if (camConfig.isFreeZoom()) {
                    float zoomX = (cameraAPI.getZoomX() - CENTER) / (CENTER - 5000f / step);
                    float zoomY = (cameraAPI.getZoomY() - CENTER) / (CENTER - 5000f / step);

                    for (int i = 0; i < ZOOM_INOUT_STEPS; i++) {
                        step = step * zoomStep;
                        float specialCompensation = CENTER - 5000f / step;
                        float xx = specialCompensation * zoomX + CENTER;
                        float yy = specialCompensation * zoomY + CENTER;
                        zoomHandler.postDelayed(zoomInOut(Math.round(step), xx, yy), i * ZOOM_INOUT_DELAY);
                    }
                } else {
                    for (int i = 0; i < ZOOM_INOUT_STEPS; i++) {
                        step = step * zoomStep;
                        // Without free zoom every step stays centred at 50.
                        zoomHandler.postDelayed(zoomInOut(Math.round(step), CENTER, CENTER), i * ZOOM_INOUT_DELAY);
                    }
                }
            }

            return true;
        }


    }
}
