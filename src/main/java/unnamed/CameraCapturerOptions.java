package unnamed;

/** Events of a camera capturer (BaseCameraCapturer) to its motion capturer. */
public interface CameraCapturerOptions {
    void onCameraOpenResult(Throwable error);

    void onMotionDetected();
}
