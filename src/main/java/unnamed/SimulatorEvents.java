package unnamed;

import android.graphics.Bitmap;

import org.webrtc.StatsReport;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * What the demo camera simulator (MonRtcDemoActivity.CameraSimulator) hands to the demo live view:
 * frames, audio samples, stats, data-channel style responses and errors.
 */
public interface SimulatorEvents {
    /**
     * Each simulated video frame arrives as a bitmap.
     */
    void onImage(Bitmap bitmap);

    void onAudioSamples(JavaAudioDeviceModule.AudioSamples audioSamples);

    void onStatsReady(StatsReport[] reports);

    /**
     * A response in the form a data channel would carry it.
     */
    void onDataResponse(String data);

    void onError(String errorMessage);
}
