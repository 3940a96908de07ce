/*
 * Runs one camera through the Camera2 API and streams its frames into a CameraFrameRenderer, which
 * draws them to a preview surface and passes snapshots and histograms back to the listener. The
 * expected order is: prepareCamera, then setPreviewSurface, then startCaptureData. Opening the
 * device calls DeviceStateCallback.onOpened, which builds a capture session.
 * SessionStateCallback.onConfigured then builds the repeating request. Zoom, torch, focus and
 * metering setters change the shared captureRequestBuilder and resubmit it as the repeating
 * request. stopCamera releases the renderer, session, surface and device in that order, and the
 * device and session callbacks also call it when something fails.
 */
package unnamed;

import androidx.core.math.MathUtils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AndroidException;
import android.util.Range;
import android.view.Surface;

import java.util.Collections;

import org.webrtc.VideoFrame;

public class Camera2Controller2 extends CameraBase implements SnapshotListener {

	/**
	 * Chosen fps range on the same thousandfold scale as fps*1000 in setCameraParams; onConfigured
	 * divides it by cameraFpsMultipleFactor to get the values sent to the device.
	 */
	private int[] frameRateRange;
	private int sensorOrientation;
	/**
	 * Active pixel array of the sensor; crop and metering rectangles are built in these
	 * coordinates.
	 */
	private Rect sensorSize;
	private boolean previewMirrored;
	private CameraSettingsManager.FreeZoomValues camera2Zoom;
	/**
	 * Aspect ratio (width/height) of the output frame, used by getZoomRect to map zoom coordinates
	 * onto the sensor.
	 */
	private float mZoomFrame;
	private int cameraFpsMultipleFactor;
	private CameraCharacteristics cameraCharacteristics;
	private boolean isMeteringToCenter;
	/**
	 * Fixed focus distance in thousandths of a diopter, clamped to the camera's minimum focus
	 * distance; -1 means continuous video autofocus.
	 */
	private int focusDistance;

	final CameraManager cameraManager;

	private CameraDevice cameraDevice;
	private CameraCaptureSession captureSession;
	private CaptureRequest.Builder captureRequestBuilder;

	private Surface surface;
	private CameraFrameRenderer cameraTextureManager;


	/**
	 * Only gets the camera service here; the handler thread and capture parameters are set up
	 * later, in prepareCamera.
	 */
	public Camera2Controller2(Context context) {
		cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		cameraDevice = null;
	}


	@Override
	public void setPreviewSurface(Surface previewSurface) {
		// Uses resolutionRotated, outFps and nightVision, so prepareCamera must already have run;
		// onOpened later reads this renderer's SurfaceTexture, so this must run before
		// startCaptureData.
		this.cameraTextureManager = new CameraFrameRenderer(previewSurface, resolutionRotated.x, 
								resolutionRotated.y, outFps, nightVision, isTimestampInVideo());
		this.cameraTextureManager.setImageMirrored(previewMirrored, deviceRotation);
		if (this.isTimestampInVideo()) {
			this.cameraTextureManager.setTimestampColor(getTimestampColor());
		}
		this.cameraTextureManager.setSnapshotListener(this);
	}

	@Override
	public boolean awaitAndDrawNewImage() {
		// Returns false while no renderer exists, for example before setPreviewSurface or after
		// stopCamera.
		return cameraTextureManager != null && cameraTextureManager.awaitAndDrawNewImage();
	}

	@Override
	public void captureSnapshot() {
		if (this.cameraTextureManager != null) {
			// Only asks the renderer to grab the next frame; the result comes back through
			// onSnapshotData.
			this.cameraTextureManager.setTakeSnapshotOnce();
		}
	}

	@Override
	public void onSnapshotData(VideoFrame frame) {
		if (this.snapshotEventsListener != null) {
			this.snapshotEventsListener.onSnapshotData(frame);
		}
	}

	@Override
	public void onHistogramData(int[] histogram, boolean isDark) {
		if (this.snapshotEventsListener != null) {
			this.snapshotEventsListener.onHistogramData(histogram, isDark);
		}
	}

	@Override
	public void onOpenCameraResult(Throwable error) {
	}

	@Override
	public void setNightVision(boolean on) {
		// Skips the renderer when the value has not changed; with no renderer yet, the flag is
		// stored and handed to the next CameraFrameRenderer when it is created.
		if (on != this.nightVision) {
			this.nightVision = on;
			if (cameraTextureManager != null) {
				cameraTextureManager.setNightVision(on);
			}
		}
	}

	/**
	 * Installed on the camera HandlerThread in prepareCamera, so any exception thrown by a camera
	 * callback tears the whole camera down.
	 */
	private void handleUncaughtException(final Thread thread, Throwable ex) {
		Log2.rootTree.e("Uncaught exception in camera2 thread " + thread.getId() +
				": " + ex.getMessage() + ", stopping camera2 and cleaning... now on thread " +
				Thread.currentThread().getId());
		this.stopCamera();
	}


	/** Rect is in the coordinates of sensor_info_active_array_size */
	private Rect getZoomRect() {
		// Deal with deviceRotation, so the zoomed point follows the rotated image.
		int totalDeviceRotation = (sensorOrientation + deviceRotation * (previewMirrored ? -1 : 1) + 360) % 360;

		// x/y is coordinate in result frame in percent, zoom 100 represents full image size
		float x = camera2Zoom.getZoomX();
		float y = camera2Zoom.getZoomY();

		// Rotates the requested centre point (in percent of the output frame) into sensor
		// orientation. With sensor 90, device 0 and zoom point (30, 40), x becomes 40 and y
		// becomes 100 - 30 = 70.
		switch (totalDeviceRotation) {
			case 0:
			default:
				// do nothing - expected state
				break;
			case 90:
				x = camera2Zoom.getZoomY();
				y = 100 - camera2Zoom.getZoomX();
				break;
			case 180:
				x = 100 - camera2Zoom.getZoomX();
				y = 100 - camera2Zoom.getZoomY();
				break;
			case 270:
				x = 100 - camera2Zoom.getZoomY();
				y = camera2Zoom.getZoomX();
				break;
		}

		// correct zoom values to fit frame ratio
		{
			// normalize ratios of frame and sensor size
			float aspectRatioFrame = mZoomFrame;
			// With a 4000x3000 sensor and a 16:9 frame, newZoom = 4000 / (3000 * 1.778) = 0.75;
			// 1.778 is not below 1.333, so y is squeezed into the visible band: 12.5 + 70 * 0.75 =
			// 65.
			float newZoom = sensorSize.width() / (sensorSize.height() * aspectRatioFrame);
			float correctedY = 100 * (1.0f - newZoom) / 2 + y * newZoom;

			if (aspectRatioFrame < sensorSize.width() / (float) sensorSize.height()) {
				// correct horizontally
				float inverseZoom = 1.0f / newZoom;
				x = x * inverseZoom + 100 * (1.0f - inverseZoom) / 2;
			} else {
				// correct vertically
				y = correctedY;
			}
		}

		// convert % point to pixels
		int centerX = (int) ((x / (float) 100) * sensorSize.width());
		int centerY = (int) ((y / (float) 100) * sensorSize.height());
		int halfWidth = (int) (sensorSize.width() * 0.5f * 100 / camera2Zoom.getZoomValue());
		int halfHeight = (int) (sensorSize.height() * 0.5f * 100 / camera2Zoom.getZoomValue());
		return new Rect(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
	}

	/**
	 * provide android.graphics.Rect centered in the input Rect, scaled by a 0 - 1 value
	 *
	 * @param inputRect input frame to be scaled
	 * @param scale     fraction of the input width and height
	 * @return scaled Rect with the same center
	 */
	private Rect getMeteringRect(Rect inputRect, float scale) {
		// right is first used as the half width. For Rect(600, 1200, 2600, 2700) at scale 0.25,
		// the half width is 250 and the half height is 187 (truncated from 187.5), giving
		// Rect(1350, 1763, 1850, 2137).
		int right = (int) (inputRect.width() * scale / 2);
		int left = inputRect.centerX() - right;
		right = inputRect.centerX() + right;

		int height = (int) (inputRect.height() * scale / 2);
		int top = inputRect.centerY() - height;
		height = inputRect.centerY() + height;

		return new Rect(left, top, right, height);
	}

	@Override
	public void prepareCamera(CameraSettingsManager.CameraVector cameraVector, int width, int height, int fps, boolean needTorch, int zoom, float zoomX, float zoomY, float zoomFrame, int focusDistance, boolean nightVision, int deviceOrientation, boolean _isMeteringToCenter) throws Exception {
		super.prepareCamera(cameraVector, width, height, fps, needTorch,
			zoom, zoomX, zoomY, zoomFrame, focusDistance, nightVision, deviceOrientation, _isMeteringToCenter);

		// All device, session and capture callbacks are posted to this thread's looper through
		// cameraHandler.
		final HandlerThread cameraThread = new HandlerThread("cz.securitycamera.libstreaming.Camera2");
		cameraThread.setUncaughtExceptionHandler(this::handleUncaughtException);
		cameraThread.start();
		final Looper looper = cameraThread.getLooper();
		this.cameraHandler = new Handler(looper);
		// deviceRotation is set before setCameraParams because it decides whether
		// resolutionRotated swaps width and height.
		this.deviceRotation = deviceOrientation;
		this.nightVision = nightVision;

		setCameraParams(width, height, fps, needTorch, zoom, zoomX, zoomY, zoomFrame, focusDistance, _isMeteringToCenter);
	}

	private void setCameraParams(int width, int height, int fps, boolean needTorch, int zoom, float zoomX, float zoomY, float zoomFrame, int focusDistance, boolean _isMeteringToCenter) throws Exception {
		final String pid = cameraVector.pid;
		// When the vector names a physical camera id, characteristics are read for that physical
		// camera; the device itself is still opened by cameraVector.id.
		cameraCharacteristics = cameraManager.getCameraCharacteristics(pid == null ? cameraVector.id : pid);
		previewMirrored = cameraVector.facing == 1;
		resolutionCamera = CameraBase.followSupportedResolution(cameraVector.videoPreviewSizes, width, height);

		final Range<Integer>[] fpsRanges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
		cameraFpsMultipleFactor = CameraUtils.getCamera2FpsMultipleFactor(fpsRanges);
		final int[][] supportedFpsRanges = CameraUtils.camera2NormalizeFrameRates(fpsRanges, cameraFpsMultipleFactor);
		this.frameRateRange = getClosestSupportedFramerateRange(supportedFpsRanges, fps);
		// frameRateRange is compared with fps * 1000, so with a requested fps of 30 and a range
		// upper bound of 24000, outFps = round(24000 / 1000) = 24.
		outFps = Math.round((float)Math.min(fps * 1000, frameRateRange[1]) / 1000);

		// The torch is only ever requested when the hardware supports it.
		torchOn = cameraVector.torchHwSupported && needTorch;
		sensorSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
		cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

		sensorOrientation = cameraVector.sensorOrientation;
		// A 90 or 270 total rotation swaps the output size; for example, sensor 90 plus device 0
		// turns 1920x1080 into 1080x1920.
		if (((sensorOrientation + deviceRotation) % 180) == 90) {
			resolutionRotated = new Point(resolutionCamera.y, resolutionCamera.x);
		} else {
			resolutionRotated = new Point(resolutionCamera.x, resolutionCamera.y);
		}
		// Works on a clone so that zoom changes never modify the zoom values stored in the camera
		// vector.
		camera2Zoom = ((CameraSettingsManager.FreeZoomValues) cameraVector.zoomValues).clone();
		if (camera2Zoom.isFreeZoom()) {
			camera2Zoom.setZoomValues(zoom, zoomX, zoomY);
		} else {
			camera2Zoom.setZoomValue(zoom);
		}
		this.mZoomFrame = zoomFrame;
		// Cameras without manual focus get -1, which selects continuous video autofocus in
		// onConfigured.
		this.focusDistance = cameraVector.isManualFocusSupported() ? MathUtils.clamp(focusDistance, 0, cameraVector.focusMinDistance) : -1;
		this.isMeteringToCenter = _isMeteringToCenter;
	}


	@Override
	public boolean isCameraStarted() {
		return this.cameraDevice != null;
	}

	@Override
	public void startCaptureData() {
		Log2.rootTree.d("Opening camera %s", cameraVector.toString());
		try {
			// openCamera returns before the device opens, so reporting success here only means the
			// request was accepted; the session is built later in DeviceStateCallback.onOpened.
			cameraManager.openCamera(cameraVector.id, new DeviceStateCallback(), cameraHandler);
			if (this.snapshotEventsListener != null) {
				this.snapshotEventsListener.onOpenCameraResult(null);
			}
		} catch (SecurityException e) {
			Log2.rootTree.e(e, "Missing permissions for camera2");
			if (this.snapshotEventsListener != null) {
				this.snapshotEventsListener.onOpenCameraResult(e);
			}
		} catch (Throwable e) {
			Log2.rootTree.e(e, "Failed to open camera2: %s", e.getMessage());
			if (this.snapshotEventsListener != null) {
				this.snapshotEventsListener.onOpenCameraResult(e);
			}
		}
	}

	@Override
	public void stopCamera() {
		Log2.rootTree.d("Stopping...");

		// The renderer is released first so that it stops consuming frames. The session is closed
		// before the Surface it writes to is released, and the device is closed last.
		if (cameraTextureManager != null) {
			cameraTextureManager.release();
			cameraTextureManager = null;
		}

		if (captureSession != null) {
			captureSession.close();
			captureSession = null;
		}
		if(surface != null) {
			surface.release();
			this.surface = null;
		}
		if (cameraDevice != null) {
			cameraDevice.close();
			cameraDevice = null;
		}
		safelyFinishCameraThread();
		Log2.rootTree.d("Stop done");
	}

	@Override
	public void switchCamera(final CameraSettingsManager.CameraVector newCameraVector, int width, int height, int fps, boolean useTorch, int zoom, float zoomX, float zoomY, int focusDistance, boolean nightVision, boolean _isMeteringToCenter) throws Exception {
		// Returns without doing anything unless a session is fully running, because it reuses the
		// existing renderer and handler.
		if (!isCameraStarted() || captureRequestBuilder == null || captureSession == null) return;
		Log2.rootTree.d("Switching camera to %s", newCameraVector.toString());

		if (cameraDevice != null) {
			cameraDevice.close();
			cameraDevice = null;
		}
		this.cameraVector = newCameraVector;
		this.nightVision = nightVision;
		// Keeps the previous mZoomFrame, because switchCamera takes no frame ratio argument.
		setCameraParams(width, height, fps, useTorch, zoom, zoomX, zoomY, this.mZoomFrame, focusDistance, _isMeteringToCenter);

		cameraTextureManager.setNightVision(nightVision);
		cameraTextureManager.setImageMirrored(previewMirrored, deviceRotation);
		// Reopening calls onOpened again, which creates a new Surface and session for the new
		// camera.
		cameraManager.openCamera(newCameraVector.id, new DeviceStateCallback(), cameraHandler);
	}

	@Override
	public int setZoom(int zoom, float zoomX, float zoomY) {
		// Returns the neutral zoom of 100 while no session is running. Failures inside the try are
		// ignored, so the method returns the stored zoom value.
		if (!isCameraStarted() || captureRequestBuilder == null || captureSession == null) {
			return 100;
		}
		try {
			camera2Zoom.setZoomValues(zoom, zoomX, zoomY);
			Log2.rootTree.d("Preparing zoom to " + camera2Zoom.getZoomValue() + " x:" + camera2Zoom.getZoomX() + ", y:" + camera2Zoom.getZoomY() + ", freezoom " + camera2Zoom.isFreeZoom());
			Rect zoomRect = getZoomRect();
			captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
			if (isMeteringToCenter) {
				// The metering area is re-centred on the new crop, because it is derived from the
				// zoom rectangle.
				setMeteringToCenter(isMeteringToCenter, zoomRect);
			}
			captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, null);
		} catch (Exception e) {
			//
		}
		return this.camera2Zoom.getZoomValue();
	}

	@Override
	public boolean setTorch(boolean value) {
		if (!isCameraStarted() || !cameraVector.torchHwSupported || captureRequestBuilder == null || captureSession == null) {
			return false;
		}
		try {
			captureRequestBuilder.set(CaptureRequest.FLASH_MODE, value ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
			captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, null);
			// torchOn is only updated after the device has accepted the new repeating request, so
			// the return value reflects the last request that was applied.
			this.torchOn = value;
		} catch (AndroidException e) {
			//
		}
		return this.torchOn;
	}


	@Override
	public int setFocusDistance(int value) {
		// Returns -1 when the camera is not running or reports a minimum focus distance of 0,
		// which means it has no manual focus.
		if (!isCameraStarted() || cameraVector.focusMinDistance == 0 || captureRequestBuilder == null || captureSession == null) {
			return -1;
		}
		try {
			if (value >= 0) {
				//switch to manual focus mode with the given distance, distance is from 0.0f, which represents infinity focus, to android.lens.info.minimumFocusDistance focus distance. Range min=0
				captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
				// Converts thousandths of a diopter to diopters; for example, 500 becomes 0.5,
				// which focuses at 2 m, and 0 means infinity.
				captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, value / 1000f);

				captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, null);
				this.focusDistance = value;
			} else {
				//continuous video focus mode
				int[] availableFocusModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
				// If continuous video autofocus is not available, nothing changes and the previous
				// focusDistance is returned.
				if (CameraUtils.isInArray(availableFocusModes, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
					captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
					captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, null);
					this.focusDistance = value;
				}
			}
		} catch (Exception e) {
			Log2.rootTree.e("Error changing focus distance: %s", e.getMessage());
		}
		return this.focusDistance;
	}


	@Override
	public void setMeteringToCenter(boolean isMeteringToCenter) {
		if (!isCameraStarted() || captureRequestBuilder == null || captureSession == null) return;
		try {
			// The metering area is always built from the current crop, so it follows the zoom.
			Rect zoomRect = getZoomRect();
			setMeteringToCenter(isMeteringToCenter, zoomRect);
			captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, null);
		} catch (Exception e) {
			//
		}
	}

	private void setMeteringToCenter(boolean value, Rect zoomRect) {
		// A single region covering the central quarter of the crop's width and height. A weight of
		// 0 turns the region off, and 1 turns it on.
		final MeteringRectangle[] cropRect = new MeteringRectangle[] {
			new MeteringRectangle(getMeteringRect(zoomRect, 0.25f),
					value ? 1 : 0)
		};
		// meteringAreas is a bit mask: 1 for exposure, 2 for focus and 4 for white balance. Each
		// flag that is set gets the same region. This method only edits the builder; callers
		// submit the request themselves.
		if((cameraVector.meteringAreas & 1) == 1) {
			//METERING_AREA_EXPOSURE
			captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, cropRect);
		}
		if((cameraVector.meteringAreas & 2) == 2) {
			//METERING_AREA_FOCUS
			captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, cropRect);
		}
		if((cameraVector.meteringAreas & 4) == 4) {
			//METERING_AREA_WHITE_BALANCE
			captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_REGIONS, cropRect);
		}
		this.isMeteringToCenter = value;
	}

	public class DeviceStateCallback extends CameraDevice.StateCallback {

		private DeviceStateCallback() {
		}

		@Override
		public void onOpened(CameraDevice camera) {
			Log2.rootTree.d("Camera2 opened");
			Camera2Controller2.this.cameraDevice = camera;
			// The buffer uses the unrotated camera resolution; the renderer handles rotation and
			// mirroring using resolutionRotated and deviceRotation.
			cameraTextureManager.getSurfaceTexture().setDefaultBufferSize(resolutionCamera.x, resolutionCamera.y);
			Camera2Controller2.this.surface = new Surface(cameraTextureManager.getSurfaceTexture());
			try {
				// On Android 10 and later, a physical camera id is routed through an
				// OutputConfiguration so that the logical device streams from that physical lens.
				// Otherwise the plain surface list is used.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Camera2Controller2.this.cameraVector.pid != null) {
					OutputConfiguration config = new OutputConfiguration(Camera2Controller2.this.surface);
					config.setPhysicalCameraId(Camera2Controller2.this.cameraVector.pid);
					CameraDevice device = Camera2Controller2.this.cameraDevice;
					device.createCaptureSession(
						new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, Collections.singletonList(config), new HandlerExecutor(Camera2Controller2.this.cameraHandler.getLooper()), new Camera2Controller2.SessionStateCallback())
					);
				} else {
					Camera2Controller2.this.cameraDevice.createCaptureSession(Collections.singletonList(Camera2Controller2.this.surface), new Camera2Controller2.SessionStateCallback(), Camera2Controller2.this.cameraHandler);
				}
			} catch (AndroidException | IllegalArgumentException e) {
				Log2.rootTree.e(e, "Failed to create capture session: %s", e.getMessage());
			}
		}

		@Override
		public void onClosed(CameraDevice camera) {
			Log2.rootTree.d("Camera2 closed");
		}

		@Override
		public void onDisconnected(CameraDevice camera) {
			Log2.rootTree.e("Camera2 disconnected");
			// A disconnect or error tears down everything, including the handler thread, so
			// prepareCamera is needed again before restarting.
			Camera2Controller2.this.stopCamera();
		}

		@Override
		public void onError(CameraDevice camera, int error) {
			Log2.rootTree.e("Camera2 error: %s", getErrorDescription(error));
			Camera2Controller2.this.stopCamera();
		}

		private String getErrorDescription(int error) {
			switch (error) {
				case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
					return "Camera device has encountered a fatal error.";
				case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
					return "Camera service has encountered a fatal error.";
				case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
					return "Camera device could not be opened due to a device policy.";
				case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
					return "Camera device is in use already.";
				case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
					return "Camera device could not be opened because there are too many other open camera devices.";
				default:
					// Unrecognised codes still produce a message that includes the numeric code.
					return StringUtils.concatInt(error, "Unknown camera error: ");
			}
		}
	}

	public class SessionStateCallback extends CameraCaptureSession.StateCallback {

		private SessionStateCallback() {
		}

		@Override
		public void onConfigured(CameraCaptureSession session) {
			// Guards against stopCamera running between onOpened and this callback, which would
			// leave the session with nothing to stream into.
			if (Camera2Controller2.this.cameraDevice == null || Camera2Controller2.this.surface == null) {
				Log2.rootTree.e("Camera capture session configured, but cameraDevice is null or surface is null");
				return;
			}
			Log2.rootTree.d("Camera capture session onConfigured");
			Camera2Controller2.this.captureSession = session;
			try {
				// The record template is chosen here; every later setter changes this same builder
				// and resubmits it.
				Camera2Controller2.this.captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

				captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
					new Range<>(frameRateRange[0] / cameraFpsMultipleFactor, frameRateRange[1] / cameraFpsMultipleFactor));
				captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
				captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && CameraUtils.isInArray(cameraCharacteristics.get(CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES), CaptureRequest.DISTORTION_CORRECTION_MODE_OFF)) {
					// Disable any lens distortion correction applied by the device driver
					captureRequestBuilder.set(CaptureRequest.DISTORTION_CORRECTION_MODE, CaptureRequest.DISTORTION_CORRECTION_MODE_OFF);
				}

				int[] availableFocusModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
				//if a fixed focus distance is set, it is used
				if (focusDistance >= 0 && CameraUtils.isInArray(availableFocusModes, CaptureRequest.CONTROL_AF_MODE_OFF)) {
					float f = focusDistance / 1000f;
					captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
					captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, f);
				} else if (focusDistance == -1 && CameraUtils.isInArray(availableFocusModes, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
					captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
				}

				// Noise reduction is only switched off when the camera lists that mode, because an
				// unsupported mode value could cause the request to fail.
				if (CameraUtils.isInArray(cameraCharacteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES), CaptureRequest.NOISE_REDUCTION_MODE_OFF)) {
					captureRequestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
				}

				captureRequestBuilder.set(CaptureRequest.FLASH_MODE, torchOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
				final Rect zoomRect = getZoomRect();
				captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);

				// Works like setMeteringToCenter(boolean, Rect) with a weight of 1, but is only
				// applied when metering to the centre is enabled; otherwise the template's default
				// regions stay in place.
				if (isMeteringToCenter) {
					final MeteringRectangle[] cropRect = new MeteringRectangle[] {
							new MeteringRectangle(getMeteringRect(zoomRect, 0.25f), 1)
					};
					if ((cameraVector.meteringAreas & 1) == 1) {
						captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, cropRect);
					}
					if ((cameraVector.meteringAreas & 2) == 2) {
						captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, cropRect);
					}
					if ((cameraVector.meteringAreas & 4) == 4) {
						captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_REGIONS, cropRect);
					}
				}

				final float[] focalLengths = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
				final int index = cameraVector.flIndex;
				// A focal length is only chosen when the lens offers more than one and flIndex
				// points inside the list.
				if (focalLengths != null && focalLengths.length > 1 && index >= 0 && index < focalLengths.length) {
					captureRequestBuilder.set(CaptureRequest.LENS_FOCAL_LENGTH, focalLengths[index]);
				}

				captureRequestBuilder.addTarget(Camera2Controller2.this.surface);
				// The repeating request's results are delivered on the camera thread; any failure
				// up to this point stops the camera.
				session.setRepeatingRequest(captureRequestBuilder.build(), new SessionCaptureCallback(), cameraHandler);
			} catch (Exception e) {
				Log2.rootTree.e(e, "Failed to start capture request: %s", e.getMessage());
				stopCamera();
				return;
			}
			Log2.rootTree.d("Camera device successfully started.");
		}

		@Override
		public void onConfigureFailed(CameraCaptureSession session) {
			// Only the session is closed; the device stays open until stopCamera is called.
			session.close();
			Log2.rootTree.e("Failed to configure capture session.");
		}
	}

	/**
	 * Static because it uses no controller state; its only job is to log failed captures.
	 */
	public static class SessionCaptureCallback extends CameraCaptureSession.CaptureCallback {

		private SessionCaptureCallback() {
		}

		@Override
		public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
			Log2.rootTree.d("Capture failed: %s", failure);
		}
	}
}
