/*
 * Abstract camera capturer that turns captured picture bytes into small rotated bitmaps, measures
 * their brightness to drive night and dark-scene state, compares detection frames with the
 * previous blurred frame for motion, and stores hot, alarm and wide images. Subclasses supply
 * camera start, stop, capture and settings, and can post work to cameraHandler through
 * runAndWaitFor. That method raises a per-task flag in cameraLock and polls until taskSuccess or
 * taskError clears it or the watchdog count runs out. The three process methods are the completion
 * side: they report the picture task done through captureFlag, or at once on interruption or out
 * of memory. One-shot request flags are single-element arrays that act as their own locks and are
 * cleared when read.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;

import cz.renrotix.securitycamera.common.SCException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseCameraCapturer {
    // sync object, one flag per task
    protected final boolean[] cameraLock = {false, false, false, false, false};

    /**
     * Indices into cameraLock. The last slot is not cleared by a finished task: taskError sets it
     * and taskSuccess clears it, so it records whether the latest task failed.
     */
    protected static final int TASK_STARTING = 0;
    protected static final int TASK_STOPPING = 1;
    protected static final int TASK_TAKING_PICTURE = 2;
    protected static final int TASK_SETTING = 3;
    protected static final int TASK_CAMERA_ERROR = 4;

    // captured vector
    protected CameraSettingsManager.CameraVector cameraVector;
    // dependent objects
    protected CameraSettingsManager camConfig;
    protected CameraStorage cameraStorage;
    protected CameraStates camStates;
    protected Context context;
    protected CameraCapturerOptions capturerEventsListener;
    protected ImageProcessor imageWork;
    // camera handler
    protected Handler cameraHandler;
    // count of pending shots, the picture task succeeds when it drops to zero
    protected final AtomicInteger captureFlag;
    protected int lastOrientation;
    protected int exifRotation;

    /**
     * When true, the next processed frame reads its EXIF rotation into exifRotation and clears
     * this flag, so the EXIF parse happens once and later frames reuse the cached rotation.
     */
    protected boolean checkExifRotation;
    /**
     * Blurred copy of the previous frame, the reference for motion comparison; while null the next
     * detection shot only seeds the reference and raises no alarm.
     */
    protected Bitmap lastBlurredBitmap = null;
    /**
     * Number of upcoming comparisons to skip; each skipped detection shot decrements it, yet the
     * reference still moves on to that frame.
     */
    protected int excludeFromDetectionCount;
    /**
     * Dereferenced only once a reference frame exists; if it is null there, the exception is
     * caught by the detection try block, logged, and the frame still completes.
     */
    protected AlarmsComparator alarmsComparator;
    /**
     * Starts true, so the first normal image processed after construction is stored as a hot
     * image.
     */
    private final boolean[] sendHotImageOnce = {true};
    private final boolean[] sendWideImage = {false};

    /**
     * Preview selection aims at this pixel count, 640 * 480 = 307200.
     */
    private static final int OPTIMAL_PREVIEW_SIZE_W = 640;
    private static final int OPTIMAL_PREVIEW_SIZE_H = 480;
    private final boolean[] takeDayDetectionShot = {false};

    public abstract void stopCamera();

    public abstract void startCamera();

    public abstract void takePictureAndWait();

    public abstract boolean isCameraStarted();

    public abstract void setSettingsAndWait(boolean oldCameraTurnedOn, boolean cameraSettingsChanged, boolean resolutionChanged,
					       boolean forceSmallImageChanged, boolean cameraVectorChanged);

    public BaseCameraCapturer(Context context, CameraSettingsManager camConfig, CameraStorage cameraStorage,
			      CameraStates camStates, CameraCapturerOptions capturerEventsListener){
	this.context = context;
	// Construction requires loaded camera vectors; if fail ever returned, throw null raises a
	// NullPointerException, so no half-built capturer escapes.
	if (!camConfig.isCameraVectorsLoaded()) {
	    ErrorReporter.fail("Cannot start CamCapturer, camera list not loaded");
	    // the call above is not expected to return
	    throw null;
	}
	this.camConfig = camConfig;
	this.cameraStorage = cameraStorage;
	this.camStates = camStates;
	this.capturerEventsListener = capturerEventsListener;

	// The wide-image and light-shot requests start cleared, while the hot-image request keeps its
	// initial true.
	sendWideImage[0] = false;
	takeDayDetectionShot[0] = false;
	this.captureFlag = new AtomicInteger();
	this.excludeFromDetectionCount = 0;
    }

    public void finish() {
	Log2.rootTree.d("Closing camera capturer");
	// The timed torch setting is rewritten before the camera is stopped.
	camConfig.rewriteTimedTorchOffBeforeStop();
	stopCamera();
    }

    public void resetLastBlurredBitmap(){
	// After this, the next detection shot compares nothing and only becomes the new reference.
	this.lastBlurredBitmap = null;
    }
    public void setSendWideImageOnce() {
	synchronized (sendWideImage) {
	    sendWideImage[0] = true;
	}
    }

    /**
     * @return if we just should send a wide image after a current detection shot
     */
    public boolean isSendWideImageOnce() {
	// Check and clear happen under one lock, so of two concurrent callers only one gets true.
	synchronized (sendWideImage) {
	    if (sendWideImage[0]) {
		sendWideImage[0] = false;
		return true;
	    } else return false;
	}
    }

    public void releaseLargeImageBitmap() {
	// Does nothing when no image processor has been assigned.
	if (imageWork != null) imageWork.releaseLargeBitmap();
    }
    /**
     * Takes and processes detection photo with smaller resolution, does not save nor upload it.
     * Used only for calculation of brightness in order to switch night mode.
     */
    public void processLightDetectShot(byte[] data) {
	Log2.rootTree.d("New light detect shot taken, processing..., thread %s", Thread.currentThread().getName());
	try {
	    // A null buffer ends in the Throwable catch below and marks the picture task as failed.
	    if (data == null) throw new SCException("Capturer returned null as a picture data.");
	    // A lit torch would skew the brightness reading; this only logs, and processing still
	    // continues.
	    if (camConfig.isTorchCurrentlyOn()) Log2.rootTree.e("This should be only called when torch is turned off!");

	    // get EXIF rotation if needed
	    if (checkExifRotation) {
		exifRotation = imageWork.getExifRotation(data);
		checkExifRotation = false;
	    }
	    // A positive time-to-finish value aborts between costly steps; the InterruptedException is
	    // reported as success without touching captureFlag.
	    if (CameraStates.getTimeToFinishValue() > 0) throw new InterruptedException();
	    // resizes, returns small image
	    Bitmap smallBitmap = imageWork.shrinkRotateBitmap360(data, camConfig.getSmallImageX(), camConfig.
	                                                         getSmallImageY(), exifRotation);
	    if (smallBitmap == null) throw new SCException("No small image generated");
	    if (CameraStates.getTimeToFinishValue() > 0) throw new InterruptedException();

	    // calculates brightness
	    int[] histogram = imageWork.getHistogram(smallBitmap, smallBitmap.getHeight() / 120);
	    // The histogram step is the image height / 120, so a 480-pixel-high small image samples
	    // with step 4; the current dark-scene state is passed in along with the histogram.
	    boolean isNight = ImageProcessor.checkNightImage(histogram, camStates.isDarkScene());
	    if (CameraStates.getTimeToFinishValue() > 0) throw new InterruptedException();
	    // changes night mode
	    if (isNight != camStates.isNight()) camStates.setNight(isNight);
	    // reset memory low flag, if set
	    camStates.setMemoryLowTakingPicture(context, false);
	    // finished
	    Log2.rootTree.d("Night detect shot processing completed");
	    // returns TASK_TAKING_PICTURE (no error)
	    if (captureFlag.decrementAndGet() <= 0) taskSuccess(TASK_TAKING_PICTURE);
	}
	catch (InterruptedException e) {
	    Log2.rootTree.d("Interruption - time to finish");
	    taskSuccess(TASK_TAKING_PICTURE);
	}
	catch (OutOfMemoryError e) {
	    // Out of memory raises the memory-low flag but still reports success, so the waiting
	    // caller does not see a camera error.
	    camStates.setMemoryLowTakingPicture(context, true);
	    taskSuccess(TASK_TAKING_PICTURE);
	}
	catch (Throwable e) {
	    taskError(e, TASK_TAKING_PICTURE);
	}
    }
    public void processNormalImage(byte[] data) {
	Log2.rootTree.d("New picture taken, processing..., thread %s", Thread.currentThread().getName());
	// Processing order: dark-scene update, optional night vision, blur, optional hot image, motion
	// detection, then the reference swap.
	try { // any other error puts the picture task into the error state
	    if (data == null) throw new SCException("Capturer returned null as a picture data.");
	    if (CameraStates.getTimeToFinishValue() > 0) throw new InterruptedException();
	    // Stage numbers 2 through 7 are recorded in rising order as the frame moves through the
	    // pipeline.
	    camStates.setDeviceSpeed(2);
	    // A frame is a detection shot only when detection is on and scheduled, and home detection
	    // suppresses it while someone is home.
	    boolean isDetectionShot = camConfig.isTurnedOnAndScheduled();
	    if ((isDetectionShot && camConfig.isHomeDetection()) && camStates.isSomeoneHome()) {
		// prevent detection shot while someone is in home as home detection is on
		isDetectionShot = false;
	    }
	    // The hot-image request is consumed here, even if a later step aborts this frame.
	    boolean isHotImageToSend = isSendHotImage();
	    // One timestamp is shared by the hot image, the alarm image and the event log entry of
	    // this frame.
	    String timeStamp = CameraUtils.getUniqueTimeStamp();
	    // gets rotation and bitmaps
	    if (checkExifRotation) {
		exifRotation = imageWork.getExifRotation(data);
		checkExifRotation = false;
	    }
	    if (CameraStates.getTimeToFinishValue() > 0) throw new InterruptedException();
	    // resizes, returns small image
	    Bitmap smallBitmap = imageWork.shrinkRotateBitmap360(data, camConfig.getSmallImageX(), camConfig.
	                                                         getSmallImageY(), exifRotation);
	    if (smallBitmap == null) throw new SCException("No small image generated");
	    camStates.setDeviceSpeed(3);
	    if (CameraStates.getTimeToFinishValue() > 0) throw new InterruptedException();
	    // calculates brightness
	    int[] histogram = imageWork.getHistogram(smallBitmap, smallBitmap.getHeight() / 120);
	    // night vision state before the dark scene update
	    boolean wasNightVision = false;
	    // Night vision is judged twice, before and after the dark-scene update; e.g. in auto mode
	    // a scene that turns from dark to bright gives true then false, which frees the
	    // night-vision bitmap and drops the blur reference.
	    if ("on".equals(camConfig.getNightVision())) wasNightVision = true;
	    else if ("auto".equals(camConfig.getNightVision()) && camStates.isDarkScene()) wasNightVision = true;
	    boolean isDarkScene = ImageProcessor.checkNightImage(histogram, camStates.isDarkScene());
	    // Detection shots and other shots update the dark-scene state through different setters.
	    if (isDetectionShot) camStates.setDarkSceneShot(context, isDarkScene);
	    else camStates.setDarkSceneMode(context, isDarkScene);
	    camStates.setDeviceSpeed(4);
	    if (CameraStates.getTimeToFinishValue() > 0) throw new InterruptedException();
	    // night vision state after the dark scene update
	    boolean isNightVision = false;
	    if ("on".equals(camConfig.getNightVision())) isNightVision = true;
	    else if ("auto".equals(camConfig.getNightVision()) && camStates.isDarkScene()) isNightVision = true;

	    // unloads night vision bitmap as not needed
	    if (wasNightVision && !isNightVision) imageWork.releaseNightVisionBitmap();

	    // resets blurring cache as night mode was changed
	    if (wasNightVision != isNightVision) lastBlurredBitmap = null;
	    // The transformed bitmap replaces smallBitmap and the original is recycled, so no earlier
	    // reference to it may be used afterwards.
	    if (isNightVision) {
		ImageProcessor.NvTransformValues t = imageWork.getNvTransformImage(histogram);
		Bitmap nvBitmap = imageWork.nightVisionTransform(smallBitmap, t);
		smallBitmap.recycle();
		smallBitmap = nvBitmap;
	    }
	    // changes night mode
	    if (!camConfig.isTorchCurrentlyOn() && (camStates.isNight() != camStates.isDarkScene())) camStates.setNight(camStates.isDarkScene());
	    // blurs picture for comparison
	    Bitmap blurredBitmap;
	    camStates.setDeviceSpeed(5);
	    // The blur of the possibly night-vision-transformed image is what detection compares and
	    // what becomes the next reference.
	    blurredBitmap = imageWork.blurImage(smallBitmap, 5);
	    camStates.setDeviceSpeed(6);
	    if (CameraStates.getTimeToFinishValue() > 0) throw new InterruptedException();

	    // outData starts as the raw bytes and is replaced only when a timestamp is drawn.
	    byte[] outData = data;
	    // saves hot picture if required
	    ImageBytesHolder hotBytesHolder = null;
	    File[] hotImageFiles = null;
	    if (isHotImageToSend) {
		if (camConfig.isTimestampInImage()) {
		    hotBytesHolder = new ImageBytesHolder(data);
		    // With timestamps on, the returned bytes carry the stamp, and the holder is passed
		    // along to saving.
		    outData = imageWork.writeTimeStampToImages(data, smallBitmap, timeStamp, hotBytesHolder, camConfig.getTimestampColor());
		}
		// The two returned files are reused below as the alarm image, so an alarm on this frame
		// copies them rather than encoding again.
		hotImageFiles = cameraStorage.saveAndStoreHotImage(outData, smallBitmap, timeStamp, hotBytesHolder);
	    }
	    if (CameraStates.getTimeToFinishValue() > 0) throw new InterruptedException();

	    boolean memoryLow = false;
	    // motion detection if enabled
	    if (isDetectionShot) {
		// Inner try keeps detection failures local: out of memory only sets memoryLow, other
		// errors are logged, and the frame still completes and updates the reference.
		try {
		    if (lastBlurredBitmap != null) {
			if (excludeFromDetectionCount > 0) { // ignore this once
			    excludeFromDetectionCount--;
			} else {
			    // Per-block differences between the reference and this frame are judged against
			    // the max block value below.
			    int[] delta = alarmsComparator.compareImages(lastBlurredBitmap, blurredBitmap);
			    // on night vision the alarm threshold is shifted by a configured level
			    int reductDots = 0;
			    // Under night vision the limit is converted to a sensitivity, raised by the
			    // configured level, and converted back to a block value.
			    if (isNightVision) reductDots = AppConfig.getInstance().CAMERA_NIGHT_INCREASE_SENSITIVITY_LEVEL();
			    int max = camConfig.getAlarmMaxBlockValue();
			    if (reductDots > 0) {
				max = CameraUtils.alarmSensitivityToValue(CameraUtils.alarmValueToSensitivity(
				    camConfig.getAlarmMaxBlockValue()) + reductDots);
			    }
			    if (alarmsComparator.isPositiveAlarm(delta, max)) {
				// it is alarm
				Log2.rootTree.d("!!! CAMERA ALARM !!!");
				// Width equal to height counts as landscape; only a taller image uses the portrait
				// size and block count.
				String smallImageSize = smallBitmap.getWidth() >= smallBitmap.getHeight()
				    ? camConfig.getSmallImageSize() : camConfig.getSmallImageSizePortrait();
				String blockCount = smallBitmap.getWidth() >= smallBitmap.getHeight()
				    ? camConfig.getBlockCountStr() : camConfig.getBlockCountStrPortrait();
				boolean storeNotFb = camConfig.isStoreNotFb(context);
				AlarmDataCodec.ImageAlarmData dataInfo = new AlarmDataCodec.ImageAlarmData(smallImageSize, blockCount, max, delta,
				    isNightVision, false, camConfig.getAlarmStorage().isGDrive(), storeNotFb);
				if (hotImageFiles != null) {
				    cameraStorage.copyAndStoreAlarmImage(hotImageFiles[0], hotImageFiles[1], timeStamp, dataInfo);
				} else {
				    // This branch runs only when no hot image was saved, so outData is still the
				    // raw frame and the timestamp is drawn here.
				    if (camConfig.isTimestampInImage()) {
					hotBytesHolder = new ImageBytesHolder(outData);
					outData = imageWork.writeTimeStampToImages(outData, smallBitmap, timeStamp, hotBytesHolder, camConfig.getTimestampColor());
				    }
				    cameraStorage.saveAndStoreAlarmImage(outData, smallBitmap, timeStamp, dataInfo, hotBytesHolder);
				}
				EventLogUploader.getInstance(context).writeEvent(timeStamp, (byte) 2, (byte) 1, new String[0]);
				// The siren plays only for a positive siren setting.
				if (camConfig.getSiren() > 0) SirenPlayer.play(context, camConfig.getSiren(), camConfig.getSirenExt());
				// The listener is notified after the alarm image is stored and the event written.
				capturerEventsListener.onMotionDetected();
			    }
			}
		    }
		}
		catch (OutOfMemoryError e) {
		    Log2.rootTree.e("Out of memory: %s", e.getMessage());
		    memoryLow = true;
		}
		catch (Throwable t) {
		    Log2.rootTree.e(t, "Error occurred while detecting motions: %s", t.getMessage());
		}
	    }

	    camStates.setDeviceSpeed(7);
	    // The memory-low flag reflects only this frame's detection step, so a clean frame clears
	    // an earlier flag.
	    camStates.setMemoryLowTakingPicture(context, memoryLow);
	    // saves bitmap for next comparison before emptying
	    imageWork.setBluredBitmapCache(lastBlurredBitmap);
	    lastBlurredBitmap = blurredBitmap;
	    if (captureFlag.decrementAndGet() <= 0) taskSuccess(TASK_TAKING_PICTURE);
	}
	catch (InterruptedException e) {
	    // Interruption reports success without decrementing captureFlag.
	    taskSuccess(TASK_TAKING_PICTURE);
	}
	catch (OutOfMemoryError e) {
	    Log2.rootTree.e("Out of memory: %s", e.getMessage());
	    camStates.setMemoryLowTakingPicture(context, true);
	    taskSuccess(TASK_TAKING_PICTURE);
	}
	catch (Throwable e) {
	    taskError(e, TASK_TAKING_PICTURE);
	}
    }
    /**
     * Scales by 36 / sensorSize and rounds; e.g. sensor 4.8 and focal length 4.0 give 4.0 * 36 /
     * 4.8 = 30.
     */
    public static int getNormalizedFocalLength(float sensorSize, float focalLength) {
	return Math.round(focalLength * 36f / sensorSize);
    }
    /**
     * Returns a new array of the same length, one normalized value per input.
     */
    public static int[] getNormalizedFocalLengths(float sensorSize, float[] focalLengths) {
	int[] realFocalLengths = new int[focalLengths.length];
	for (int i = 0; i < focalLengths.length; i++)
	    realFocalLengths[i] = getNormalizedFocalLength(sensorSize, focalLengths[i]);
	return realFocalLengths;
    }
    // wide shot: shrinks it, applies night vision if enabled and stores it
    public void processWideImage(byte[] data) {
	Log2.rootTree.d("New wide picture taken, processing..., thread %s", Thread.currentThread().getName());
	try {
	    if (data == null) throw new SCException("Capturer returned null as a picture data.");
	    // get EXIF rotation if needed
	    if (checkExifRotation) {
		exifRotation = imageWork.getExifRotation(data);
		checkExifRotation = false;
	    }
	    if (CameraStates.getTimeToFinishValue() > 0) throw new InterruptedException();
	    // resizes, returns small image
	    Bitmap smallBitmap = imageWork.shrinkRotateBitmap360(data, camConfig.getSmallImageX(), camConfig.
	                                                         getSmallImageY(), exifRotation);
	    if (smallBitmap == null) throw new SCException("No small wide image generated");
	    if (CameraStates.getTimeToFinishValue() > 0) throw new InterruptedException();

	    // Night vision applies when it is on, or in auto while the scene is already dark; the
	    // dark-scene state is not re-measured here.
	    if ("on".equals(camConfig.getNightVision())) {
		int[] histogram = imageWork.getHistogram(smallBitmap, smallBitmap.getHeight() / 120);
		ImageProcessor.NvTransformValues t = imageWork.getNvTransformImage(histogram);
		smallBitmap = imageWork.nightVisionTransform(smallBitmap, t);
	    }
	    else if ("auto".equals(camConfig.getNightVision()) && camStates.isDarkScene()) {
		int[] histogram = imageWork.getHistogram(smallBitmap, smallBitmap.getHeight() / 120);
		ImageProcessor.NvTransformValues t = imageWork.getNvTransformImage(histogram);
		smallBitmap = imageWork.nightVisionTransform(smallBitmap, t);
	    }
	    // The wide image is stored as the small bitmap only; the full-size bytes are not saved
	    // here.
	    cameraStorage.saveAndStoreWideImage(smallBitmap);
	    // reset memory low flag, if set
	    camStates.setMemoryLowTakingPicture(context, false);
	    // finished, returned TASK_TAKING_PICTURE
	    Log2.rootTree.d("Wide image processing completed");
	    if (captureFlag.decrementAndGet() <= 0) taskSuccess(TASK_TAKING_PICTURE);
	}
	catch (InterruptedException e) {
	    Log2.rootTree.d("Interruption - time to finish");
	    taskSuccess(TASK_TAKING_PICTURE);
	}
	catch (OutOfMemoryError e) {
	    camStates.setMemoryLowTakingPicture(context, true);
	    taskSuccess(TASK_TAKING_PICTURE);
	}
	catch (Throwable e) {
	    taskError(e, TASK_TAKING_PICTURE);
	}
    }
    public static List<Point> removeLowAndObscurePictureSizes(List<Point> inputAvailablePictureSizes) {
	// Lists of zero or one entry are returned as the same object, unfiltered.
	if (inputAvailablePictureSizes.size() <= 1) return inputAvailablePictureSizes;
	List<Point> outputAvailablePictureSizes = new ArrayList<Point>(inputAvailablePictureSizes.size());
	for (int i = 0; i < inputAvailablePictureSizes.size(); i++) {
	    Point pictureSize = inputAvailablePictureSizes.get(i);
	    float ratio = (float) pictureSize.x / pictureSize.y;
	    // remove too small and wide pictures
	    if (pictureSize.x > 480 && permittedRatio(ratio)) {
		outputAvailablePictureSizes.add(pictureSize);
	    }
	}
	// make sure we include per lowest requirements
	if (outputAvailablePictureSizes.size() == 0) {
	    // If nothing passes, the last input entry is kept, so at least one size always remains.
	    outputAvailablePictureSizes.add(inputAvailablePictureSizes.get(inputAvailablePictureSizes.size() - 1));
	}
	return outputAvailablePictureSizes;
    }
    private static boolean permittedRatio(float ratio) {
	for (double r : CameraSettingsManager.IMAGE_RATIOS) {
	    // The band is 2 percent either side; for a ratio of 1.5 it accepts values strictly between
	    // 1.47 and 1.53.
	    if (0.98f * r < ratio && ratio < 1.02f * r) return true;
	}
	return false;
    }
    public static void removeUnsupportedPreviewSizes(List<Point> list) {
	Iterator<Point> iter = list.iterator();
	while (iter.hasNext()) {
	    Point pict = iter.next();
	    // Keeps 320 to 1280 wide and 240 to 720 high, bounds inclusive; 1280x720 stays, 1920x1080
	    // is removed.
	    if (pict.x > 1280 || pict.y > 720 || pict.x < 320 || pict.y < 240) iter.remove();
	}
    }
    /**
     * Returns the preview size whose pixel count is closest to 640x480,
     * not wider than 1920 and not taller than 1080
     */
    public Point getOptimalPreviewSize(List<Point> previewSizes) {
	// Maximal picture dimensions force the search branch.
	return getOptimalPreviewSize(previewSizes, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
    public Point getOptimalPreviewSize(List<Point> previewSizes, int pictureWidth, int pictureHeight) {
	// The search runs only when the picture exceeds 640x480 in both dimensions.
	if (pictureWidth > OPTIMAL_PREVIEW_SIZE_W && pictureHeight > OPTIMAL_PREVIEW_SIZE_H) {
	    // If every size is over 1920x1080 the first entry is returned as is; an empty list throws
	    // on get(0).
	    Point result = previewSizes.get(0);
	    int bestDiff = Integer.MAX_VALUE;
	    int optimalPreviewSizePixels = OPTIMAL_PREVIEW_SIZE_W * OPTIMAL_PREVIEW_SIZE_H;
	    for (Point size : previewSizes) {
		if (size.x > 1920) continue;
		if (size.y > 1080) continue;
		int pixels = size.x * size.y;
		// Closest pixel count wins; e.g. 800x600 differs by 172800 and 720x480 by 38400, so
		// 720x480 is chosen, and ties keep the earlier entry.
		int diff = Math.abs(optimalPreviewSizePixels - pixels);
		if (diff == 0) return size;
		if (diff < bestDiff) {
		    result = size;
		    bestDiff = diff;
		}
	    }
	    return result;
	}
	// small pictures use their own size as preview size
	return new Point(pictureWidth, pictureHeight);
    }

    public void setTakeLightDetectionShotOnce() {
	synchronized (takeDayDetectionShot) {
	    takeDayDetectionShot[0] = true;
	}
    }

    /**
     * Check and clear under the lock, so one request yields exactly one true.
     */
    public boolean isTakeDayDetectionShotOnce() {
	synchronized (takeDayDetectionShot) {
	    if (takeDayDetectionShot[0]) {
		takeDayDetectionShot[0] = false;
		return true;
	    }
	    else return false;
	}
    }

    /**
     * Same check-and-clear pattern as the other one-shot flags.
     */
    private boolean isSendHotImage() {
	synchronized (sendHotImageOnce) {
	    if (sendHotImageOnce[0]) {
		sendHotImageOnce[0] = false;
		return true;
	    }
	    else return false;
	}
    }

    /**
     * Sets flag, so next processed picture will be stored as a hot image
     */
    public void sendHotImageOnce() {
	synchronized (sendHotImageOnce) {
	    sendHotImageOnce[0] = true;
	}
    }

    /**
     * Posts the runnable to the camera handler and waits until the task flag is cleared
     * or the watchdog interval runs out.
     * @return 0 on success, -1 on timeout, -2 if there is no camera handler
     */
    public int runAndWaitFor(Runnable r, int task) {
	// Without a handler it returns -2 at once and no task flag is raised.
	if (cameraHandler == null) return -2;
	// Each poll waits 50 ms, so e.g. an interval of 5000 gives 100 polls, about 5 seconds.
	int counter = AppConfig.getInstance().CAMERA_WATCH_DOG_INTERVAL() / 50;
	synchronized (cameraLock) {
	    cameraLock[task] = true;
	    Log2.rootTree.d("+++ posting runnable " + task + " to camera handler, thread " + Thread.currentThread().getId());
	    // The runnable is posted while this thread holds cameraLock; wait releases the lock so the
	    // handler side can clear the flag.
	    cameraHandler.post(r);
	    while (cameraLock[task] && counter > 0) {
		try {
		    // taskSuccess and taskError do not notify, so a cleared flag is seen at the next 50 ms
		    // timeout.
		    cameraLock.wait(50);
		    counter--;
		}
		catch (InterruptedException e) {
		    // An interrupt does not use up a poll, so waiting goes on.
		    Log2.rootTree.e("Waiting for camera interrupted - what was that??");
		}
	    }
	    // Cleared on timeout too, so isTaskRunning reports false afterwards.
	    cameraLock[task] = false;
	}
	// A task that finishes during the final poll still reports -1; a failed task reports 0, and
	// its error shows only in the TASK_CAMERA_ERROR slot.
	return counter <= 0 ? -1 : 0;
    }

    public boolean isTaskRunning(int task) {
	// Reads the flag without taking cameraLock.
	return cameraLock[task];
    }

    public void taskError(Throwable e, String message, int task) {
	Log2.rootTree.e(e, "%1$s: %2$s (task %3$d)", message, e.getMessage(), task);
	synchronized (cameraLock) {
	    // Marks the error and ends the wait for this task; runAndWaitFor then returns 0, so
	    // callers check TASK_CAMERA_ERROR to tell failure from success.
	    cameraLock[TASK_CAMERA_ERROR] = true;
	    cameraLock[task] = false;
	}
    }
    public void taskError(String type, String message, int task) {
	Log2.rootTree.e("%1$s: %2$s (task %3$d)", type, message, task);
	synchronized (cameraLock) {
	    cameraLock[TASK_CAMERA_ERROR] = true;
	    cameraLock[task] = false;
	}
    }

    public void taskError(Throwable e, int task) {
	// Logs with an empty message prefix.
	taskError(e, "", task);
    }
    public void taskSuccess(int task) {
	synchronized (cameraLock) {
	    // Success also clears any error left by an earlier task.
	    cameraLock[TASK_CAMERA_ERROR] = false;
	    cameraLock[task] = false;
	}
    }
}
