/*
 * Captures camera frames and feeds them to a video/avc (H.264) MediaCodec encoder, whose output is
 * exposed as an EncodedOutputStream. configure picks a camera controller and searches the camera's
 * preview sizes for one that an encoder accepts. It then creates and starts the codec with either
 * an input Surface or byte buffers. start launches a worker thread that moves frames from the
 * camera into the codec until stop sets a flag, interrupts the thread and joins it. Zoom, flash,
 * focus, metering and night-vision settings are either kept in fields for the next prepareCamera
 * or applied at once to a live camera.
 */
package unnamed;

import androidx.core.math.MathUtils;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import cz.renrotix.securitycamera.common.SCException;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class VideoStream extends AbstractMediaStream implements EncodedStreamSource {

	protected static final String MIME_TYPE = "video/avc";

    protected VideoQuality mQuality;
	protected CameraBase mCamera;
	protected Thread mMediaCodec2Thread;
	protected int mRequestedOrientation = 0, mDeviceOrientation = 0;
	protected boolean mFlashOn = false;
	protected int mCameraNo;
	/**
	 * Zoom defaults: value 100, target at 50 percent of each axis (the middle), frame set to the
	 * float nearest 4/3.
	 */
	private int mZoomValue = 100;
	private float mZoomX = 50.0f;
	private float mZoomY = 50.0f;
	private float mZoomFrame = 1.3333334f;
	private int mFocusDistance = -1;
	private boolean mNightVision = false;
	private boolean showTimestamp = false;
	private int timestampColor;
	private boolean mMeteringToCenter = false;
	/**
	 * start sets this to false and stop sets it to true; both worker loops check it together with
	 * the thread's interrupt flag.
	 */
	private boolean mediaCodecThreadStop;
	private final MovingAverage codecFramesAvg;
	private final Context context;
	private SnapshotListener snapshotEventsListener;
	private Surface codecSurface;
	MediaCodecTester.VideoEncoderResult videoEncoderResult;

	
	public VideoStream(Context context, CameraSettingsManager config, VideoQuality quality) {
		super(config);
		this.mQuality = quality.clone();

		// Keeps the application context rather than the given one, so the stream does not hold on
		// to a shorter-lived context such as an Activity.
		this.context = context.getApplicationContext();
		codecFramesAvg = new MovingAverage(10);

		Log2.rootTree.d("Video stream quality: %s", mQuality.toString());
	}


	/**
	 * Handles an uncaught exception of the codec thread.
	 * @param videoStream stream owning the thread
	 * @param thread thread that failed
	 * @param ex uncaught exception
	 */
	public static void onUncaughtError(VideoStream videoStream, Thread thread, Throwable ex) {
		videoStream.handleUncaughtError(thread, ex);
	}
	
	public static void notifyStreamError(VideoStream source, String message) {
		source.dispatchStreamError(message);
	}
	
	private void dispatchStreamError(String message) {
		// The listener is read once into a local, so the null check and the call use the same
		// reference.
		final StreamEventListener listener = mediaStreamEvents;
		if (listener != null) {
			listener.onStreamError(message);
		}
	}
	
	private void handleUncaughtError(Thread thread, Throwable ex) {
		Log2.rootTree.e(ex, "Fatal error at %1$s: %2$s",
				thread.getName(), ex.getMessage());
		// Any uncaught error on the codec thread is logged and then ends in stop(), which tears
		// down the thread, the camera and the base stream.
		stop();
	}

	private synchronized void prepareCamera() throws Exception {
		// An existing camera is kept as is, so a repeated configure does not rebuild it or search
		// the resolutions again.
		if (mCamera != null)
			return;

        // Camera2 is used when the settings allow it, otherwise a texture preview controller; if
        // neither applies, an exception is thrown.
        if (CameraSettingsManager.canUseCamera2(context)) {
            mCamera = new Camera2Controller2(context);
        } else if (useTexture()) {
            mCamera = new PreviewCameraController();
        } else {
            // The buffer preview camera of the old camera API (a CameraPreview) is not in this
            // build.
            throw new SCException("No buffer camera for video streams");
        }

		mQuality.makeLandscape();

        // find working resolution
		videoEncoderResult = null;
        CameraSettingsManager.CameraVector cameraVector = camConfig.getCameraVector(mCameraNo);
        // Portrait is when sensor plus device rotation is an odd multiple of 90, e.g. 90+0=90 or
        // 270+180=450 with 450%180=90; in that case width and height are swapped for the encoder
        // test.
        boolean portrait = (cameraVector.sensorOrientation + mDeviceOrientation) % 180 == 90;
        MediaCodecTester codecTester = new MediaCodecTester(context);
        Point res = CameraBase.followSupportedResolution(
                cameraVector.videoPreviewSizes, mQuality.getResolutionX(), mQuality.getResolutionY());
        // The search starts at the index of the size returned for the requested resolution; if
        // that size is not in the list, indexOf gives -1 and the loop below never runs.
        int i = cameraVector.videoPreviewSizes.indexOf(res);

        // Sizes are tried from that index to the end of the list until an encoder test succeeds,
        // e.g. starting at index 2 of five sizes it tests 2, 3 and 4 and stops at the first
        // success.
        while ((videoEncoderResult == null || !videoEncoderResult.isSuccess()) && i >= 0 && i < cameraVector.videoPreviewSizes.size()) {
            res = cameraVector.videoPreviewSizes.get(i);
            if (portrait) {
                videoEncoderResult = codecTester.debugVideoEncodersForHLS(res.y, res.x, false);
            } else {
                videoEncoderResult = codecTester.debugVideoEncodersForHLS(res.x, res.y, false);
            }
            i += 1;
        }
        // This throws when every tested size failed or the loop never ran, so later code can rely
        // on videoEncoderResult being a success.
        if (videoEncoderResult == null || !videoEncoderResult.isSuccess() || res == null) {
            throw new SCException("No valid resolution found for camera or encoder");
        }

        // activate found resolution

        mCamera.prepareCamera(cameraVector,
                res.x, res.y, mQuality.getFrameRate(), mFlashOn, mZoomValue,
                mZoomX, mZoomY, mZoomFrame, mFocusDistance, mNightVision,
                mDeviceOrientation, mMeteringToCenter);

        Log2.rootTree.d("Resolution modified: " + mQuality.getResolutionX() + "x" + mQuality.getResolutionY()
                + "->" + mCamera.getResolutionRotated().x + "x" + mCamera.getResolutionRotated().y + ", portrait=" + portrait);

		// update camera to the actual resolution and fps
		mQuality.setResolutionX(mCamera.getResolutionRotated().x);
		// Together with the X value set just above, the quality now holds the camera's actual
		// rotated resolution and its maximum output fps, and configure passes these values to the
		// codec format.
		mQuality.setResolutionY(mCamera.getResolutionRotated().y);
		mQuality.setFrameRate(mCamera.getMaxOutFps());


		// timestamp
		mCamera.setTimestampInVideo(showTimestamp);
		if (showTimestamp) {
			// The color is only pushed to the camera when the timestamp is shown.
			mCamera.setTimestampColor(timestampColor);
		}

		Log2.rootTree.d("Video quality modified to %s", mQuality.toString());

	}


	private void startCodecWithBuffer(MediaFormat mediaFormat) {
        Log2.rootTree.d("Encoding video using the MediaCodec API with a buffer: %s" , videoEncoderResult.toString());

		// The codec takes the color format found by the encoder test, and the camera is then told
		// to write planar or semiplanar frames to match it.
		mediaFormat.setInteger(android.media.MediaFormat.KEY_COLOR_FORMAT, videoEncoderResult.getColorFormat());
		mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mMediaCodec.start();
		((CameraPreview)mCamera).setOutputByteOrder(
                videoEncoderResult.isPlanar()?
                        CameraPreview.OutputByteOrder.PLANAR : CameraPreview.OutputByteOrder.SEMIPLANAR);
	}

	private void startCodecWithTexture(MediaFormat mediaFormat) {
		String logMsg = "Encoding video using the MediaCodec API with a texture: " + mQuality.getResolutionX() + "x" + mQuality.getResolutionY()
				+ ", encoder " + videoEncoderResult.getName();
        Log2.rootTree.d(logMsg);
		// With Surface input, MediaCodec requires the input Surface to be created after configure
		// and before start; encodeWithTexture later gives that Surface to the camera as its
		// preview target.
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface); // 2130708361
		mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		codecSurface = mMediaCodec.createInputSurface();
		mMediaCodec.start();
	}

	private void statCodecFrames() {
		codecFramesAvg.addSample();
		// The rate is logged only when the average was last requested more than 5 s ago. The
		// average is treated as milliseconds per frame, so 40 gives round(1000/40) = 25 fps, and 0
		// is reported as 0 rather than infinity.
		if (codecFramesAvg.getLastGetRequestTime() < (System.currentTimeMillis() - 5000) ) {
			float value = codecFramesAvg.getAvarageFloat();
			int fps = (value == 0.0f)? 0: Math.round(1000f / value);
			Log2.rootTree.d("Codec frame rate: %d", fps);
		}
	}

	Runnable encodeWithBuffer = new Runnable() {

		@Override
		public void run() {
			ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
			int w = mQuality.getResolutionX();
			int h = mQuality.getResolutionY();
			// At 12 bits per pixel, e.g. 1280x720 gives 921600 * 3 / 2 = 1382400 bytes queued per
			// frame.
			int defaultBufferSize = w * h * 3/2;

			try {
				// If capture cannot start, the error is reported and the thread ends without
				// touching the codec.
				mCamera.startCaptureData();
			} catch (Exception ex) {
				ErrorReporter.report(ex.getMessage());
				return;
			}

			while (!Thread.interrupted() && !mediaCodecThreadStop) {
				// This waits up to 100000 microseconds (100 ms) for a free input buffer. A
				// negative index means none was free, and the loop retries after checking the stop
				// conditions again.
				int bufferIndex = mMediaCodec.dequeueInputBuffer(100000);
				if (bufferIndex >= 0) {
					((Buffer) inputBuffers[bufferIndex]).clear();
					try {
						long timestamp = ((CameraPreview)mCamera).awaitNewImage(inputBuffers[bufferIndex]);
						// Only frames with a positive timestamp are queued with data; otherwise the
						// buffer is handed back empty.
						if (timestamp > 0) {
							statCodecFrames();
							// The camera timestamp is divided by 1000 before it is passed as the
							// presentation time, which MediaCodec takes in microseconds.
							mMediaCodec.queueInputBuffer(
									bufferIndex, 0, defaultBufferSize, timestamp/1000, 0);
						} else {
							mMediaCodec.queueInputBuffer(bufferIndex, 0, 0, 0, 0);
						}
					} catch (Exception ex) {
						// On failure the dequeued buffer is still handed back empty so the codec
						// does not lose it; an error while doing so is ignored.
						Log2.rootTree.e("Error queuing input codec buffer %s", ex.getMessage());
						try {
							mMediaCodec.queueInputBuffer(bufferIndex, 0, 0, 0, 0);
						} catch (Exception ignored) {
						}
						continue;
					}
				} else {
					Log2.rootTree.d("No codec input video buffer available!");
				}
			}
			Log2.rootTree.d("Video stream (with buffer) stopped");
		}
	};

	Runnable encodeWithTexture = new Runnable() {
		@Override
		public void run() {
			try {
				// The camera renders into the codec's input Surface, so no buffers are handled
				// here; a frame is counted only when awaitAndDrawNewImage reports that it drew
				// one.
				mCamera.setPreviewSurface(codecSurface);
				mCamera.startCaptureData();
			} catch (Exception ex) {
				ErrorReporter.report(ex.getMessage());
				return;
			}

			while (!Thread.interrupted() && !mediaCodecThreadStop) {
				if (mCamera.awaitAndDrawNewImage()) {
					statCodecFrames();
				}
			}
			Log2.rootTree.d("Video stream (with texture) stopped");
		}
	};


	private boolean useTexture() {
		// prepareCamera, configure and start each read this again to choose the camera type, the
		// codec input mode and the worker loop.
		return camConfig.canCaptureToTexture();
	}
	
	/**
	 * Stops the camera part
	 */
	public synchronized void closeCamera() {
		final CameraBase cam = mCamera;
		if (cam != null) {
			try {
				// Errors from stopping are swallowed, and mCamera is cleared so the next
				// prepareCamera builds a new camera.
				cam.stopCamera();
			} catch (Throwable t) {};
			mCamera = null;
			
		}
	}

	@Override
	public synchronized void configure() throws Exception {
    	super.configure();
    	// The pending orientation is applied here, before prepareCamera reads it for the portrait
    	// check.
    	mDeviceOrientation = mRequestedOrientation;
    	// first configure the camera
    	prepareCamera();
    	try {
    		// create codec passing and setting parameters
            mMediaCodec = MediaCodec.createByCodecName(videoEncoderResult.getName());
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, mQuality.getResolutionX(), mQuality.getResolutionY());
    		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mQuality.getBitRate());
    		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mQuality.getFrameRate());
    		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mQuality.getKeyFrameInterval());

    		if (useTexture()) {
    			startCodecWithTexture(mediaFormat);
    		} else {
				startCodecWithBuffer(mediaFormat);
    		}

			outputStream = new EncodedOutputStream(mMediaCodec, this);
    	} catch (IOException ex) {
			Log2.rootTree.e(ex, "Error creating encoder %s", ex.getMessage());
    		closeCamera();
			if (mMediaCodec != null) {
				mMediaCodec.release();
				mMediaCodec = null;
			}
    		throw ex;
    	}
    }

	public boolean getFlashState() {
		return mFlashOn;
	}
	
	public int getRequestedOrientation() {
		return this.mRequestedOrientation;
	}

	public VideoQuality getVideoQuality() {
		return mQuality;
	}

    @Override
	public void onMediaCodecOutputError(String errorMessage) {
		Log2.rootTree.e("Media codec output error: %s", errorMessage);
		// The error is posted to the handler, so listeners receive it on the handler's thread
		// instead of the thread reporting the codec error.
		handler.post(() -> dispatchStreamError(errorMessage));
	}

    @Override
    public synchronized void release() {
    	// The snapshot listener is dropped before the base release, so a later start passes no
    	// listener to the camera unless one is set again.
    	snapshotEventsListener = null;
    	super.release();
    }

    /**
	 * Sets the camera number without changing the actual position and/or device orientation.
	 * @param cameraNo camera number
	 */
	public void setCameraNo(int cameraNo) {
		// The value is clamped to a valid index, e.g. with 2 cameras, 5 becomes 1 and -3 becomes
		// 0.
		mCameraNo = MathUtils.clamp(cameraNo, 0, camConfig.getCamerasCount() - 1);
	}

	/**
	 * Sets the device orientation.
	 * @param orientation Surface.ROTATION_0, _90, _180, _270
	 */
	public void setDeviceOrientation(int orientation) {
		// Only stored here; configure copies it into mDeviceOrientation, so the change takes
		// effect at the next configure.
		mRequestedOrientation = orientation;
	}
	
	/**
	 * Turns the LED on or off if phone has one.
	 * @param state updated flash state
	 **/
	public synchronized void setFlashState(boolean state) {
        if (mCamera != null) {
            // With a live camera, the torch state the camera reports is stored, and it may differ
            // from the request. Otherwise the request is stored for the next prepareCamera. Focus
            // and both zoom setters follow the same pattern.
            mFlashOn = mCamera.setTorch(state);
        } else {
            mFlashOn = state;
        }
	}

	/**
	 * sets focus distance
	 * @param focusDistance requested focus distance
	 */
	public synchronized void setFocusDistance(int focusDistance) {
		if (mCamera != null) {
			mFocusDistance = mCamera.setFocusDistance(focusDistance);
		} else {
			mFocusDistance = focusDistance;
		}
	}
	
	public void setMeteringToCenter(boolean state) {
		final CameraBase cam = mCamera;
		// With a live camera, the setting is applied but the field is left unchanged; the field is
		// only updated when no camera exists.
		if (cam != null) {
			cam.setMeteringToCenter(state);
		} else {
			mMeteringToCenter = state;
		}
	}
	
	public void setNightVision(boolean value) {
		// Nothing happens when the value is unchanged; otherwise a live camera is updated and the
		// field is stored in either case.
		if (value != mNightVision) {
			final CameraBase cam = mCamera;
			if (cam != null) {
				cam.setNightVision(value);
			}
			mNightVision = value;
		}
	}
	
	public void setSnapshotListener(SnapshotListener listener) {
		this.snapshotEventsListener = listener;
	}
	
	/**
	 * sets color to be used for timestamp label in the video.
	 * @param color timestamp color
	 */
	public void setTimestampColor(int color) {
		timestampColor = color;
	}
	
	public void setTimestampInVideo(boolean show) {
		showTimestamp = show;
	}

	/**
	 * zoom the video.
	 * @param zoomValue zoom value
	 * @param zoomX target x coordinate in percent, 50 == middle
	 * @param zoomY target y coordinate in percent, 50 == middle
	 * @param zoomFrame zoom frame
	 */
	public synchronized void setZoom(int zoomValue, float zoomX, float zoomY, float zoomFrame) {
		if (mCamera != null) {
			mZoomValue = mCamera.setZoom(zoomValue, zoomX, zoomY);
		} else {
			mZoomValue = zoomValue;
		}
		// Position and frame are stored in both cases, but zoomFrame only reaches the camera at
		// the next prepareCamera.
		mZoomX = zoomX;
		mZoomY = zoomY;
		mZoomFrame = zoomFrame;
	}

	/**
	 * zooms camera without changing zoom frame and position, storing the zoom value applied by the camera.
	 * @param zoomValue zoom value
	 */
	public synchronized void setZoom(int zoomValue) {
		if (mCamera != null) {
			mZoomValue = mCamera.setZoom(zoomValue);
		} else {
			mZoomValue = zoomValue;
		}
	}

    @Override
    public synchronized void start() throws IllegalStateException, IOException {
    	super.start();
        // configure must have run first. Because stop clears mCamera, a stopped stream needs
        // configure again before start.
        if (mCamera == null)
            throw new RuntimeException("Call configure() first");

        Log2.rootTree.d("Stream configuration: FPS: %d Width: %d Height: %d",
                mQuality.getFrameRate(),
                mQuality.getResolutionX(),
                mQuality.getResolutionY());

		// The camera gets the listener here, and stop removes it again.
		mCamera.setSnapshotListener(snapshotEventsListener);
		codecFramesAvg.reset();

		if (useTexture()) {
			mMediaCodec2Thread = new Thread(encodeWithTexture, "cz.securitycamera.MediaCodecTextureThread");
		} else {
			mMediaCodec2Thread = new Thread(encodeWithBuffer, "cz.securitycamera.MediaCodecBufferThread");
		}
		// An uncaught exception on the worker thread goes to handleUncaughtError, which stops the
		// stream.
		mMediaCodec2Thread.setUncaughtExceptionHandler(
				this::handleUncaughtError);
		// The flag is cleared before the thread starts so its loop runs; stop sets it again.
		mediaCodecThreadStop = false;
		mStreaming = true;
		mMediaCodec2Thread.start();
    }

    @Override
    public synchronized void stop() {
    	Log2.rootTree.d("Stopping VideoStream");
    	if (mCamera != null) {
			mCamera.setSnapshotListener(null);
		}
		if (mMediaCodec2Thread != null) {
			// Both the flag and the interrupt are set, since either one ends the worker loops. The
			// join waits at most 5 s, and an interrupt of the caller during the wait is ignored.
			mediaCodecThreadStop = true;
			mMediaCodec2Thread.interrupt();
			try {
				mMediaCodec2Thread.join(5000);
			} catch (InterruptedException e) {}
		}
    	// The camera is closed only after the worker has ended or the join has timed out, and then
    	// the base stream is stopped.
    	closeCamera();
    	super.stop();
    }

	/**
	 * switches camera to the specified index with current camera parameters like resolution and fps (it already must be set)
	 * Does not modify requested values.
	 * @param cameraNo camera number
	 */
	public void switchCamera(int cameraNo, boolean flashOn, int zoomValue, float zoomX, float zoomY,
			int fFocusDistance, boolean nightVision, boolean meteringToCenter
	) throws Exception {
		if (mCamera != null) {
			cameraNo = MathUtils.clamp(cameraNo, 0, camConfig.getCamerasCount() - 1);
			// The larger side is passed as width and the smaller as height, e.g. 720x1280 gives
			// w=1280 and h=720. Without a live camera, nothing happens and mCameraNo is not
			// updated.
			int w = Math.max(mQuality.getResolutionX(), mQuality.getResolutionY());
			int h = Math.min(mQuality.getResolutionX(), mQuality.getResolutionY());
			mCamera.switchCamera(camConfig.getCameraVector(cameraNo), w, h, mQuality.getFrameRate(),
					flashOn, zoomValue, zoomX, zoomY, fFocusDistance, nightVision, meteringToCenter);
		}
    }

	public void takeSnapshot() {
		final CameraBase cam = mCamera;
		if (cam != null) {
			// This does nothing while no camera exists, for example before configure or after
			// stop.
			cam.captureSnapshot();
		}
    }

	@Override
	public abstract String getSessionDescription() throws IllegalStateException;

	@Override
	public EncodedOutputStream getEncodedStream() {
		// This is whatever configure last created, so it can be null before the first configure.
		return outputStream;
	}
}
