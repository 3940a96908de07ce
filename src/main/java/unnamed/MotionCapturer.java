package unnamed;

/**
 * Base of the motion capturers (still shots: ImageMotionCapturer, video shots: MotionCapturer2)
 * that CameraSessionController drives; motion and the alarm limit go to the MotionListener.
 */
public abstract class MotionCapturer {
    /**
     * Receiver of everything a capturer reports; set once and never null-checked here.
     */
    protected final MotionListener motionCapturerEvents;
    /**
     * Only read in this class; it stays false unless a subclass sets it around start and stop.
     */
    protected boolean motionDetectionRunning;

    protected MotionCapturer(MotionListener motionCapturerEvents) {
        this.motionCapturerEvents = motionCapturerEvents;
    }

    public boolean isDetectionRunning() {
        return motionDetectionRunning;
    }

    public abstract void startDetection();

    public abstract void stopDetection();

    public abstract void release();

    public abstract void resetLastBlurredBitmap();

    public abstract void setCameraSettings(CameraSettingsManager.SettingsChanges settingsChanges);

    public abstract void takeHotImage();

    public abstract void takeWideImage();

    public abstract void takeLightDetectionShot();
}
