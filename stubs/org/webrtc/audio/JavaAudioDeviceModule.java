// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls.
package org.webrtc.audio;

import android.content.Context;

/**
 * Audio device module. No audio engine runs here: it keeps mute states and hands AudioSamples
 * given to deliverRemoteSamples (by whoever plays remote audio) to the remote-samples callback.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public static class AudioSamples {
        private final int audioFormat;
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            this.audioFormat = audioFormat;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getAudioFormat() { return audioFormat; }

        public int getChannelCount() { return channelCount; }

        public int getSampleRate() { return sampleRate; }

        public byte[] getData() { return data; }
    }

    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    /** The app's WebRTC build reports played-out (remote) samples too. */
    public interface RemoteSamplesReadyCallback {
        void onWebRtcAudioTrackSamplesReady(AudioSamples samples);
    }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private SamplesReadyCallback samplesReadyCallback;
        private RemoteSamplesReadyCallback remoteSamplesReadyCallback;
        private boolean useHardwareAcousticEchoCanceler = true;
        private boolean useHardwareNoiseSuppressor = true;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setSamplesReadyCallback(SamplesReadyCallback callback) {
            this.samplesReadyCallback = callback;
            return this;
        }

        public Builder setRemoteSamplesReadyCallback(RemoteSamplesReadyCallback callback) {
            this.remoteSamplesReadyCallback = callback;
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            this.useHardwareAcousticEchoCanceler = use;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            this.useHardwareNoiseSuppressor = use;
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) { return this; }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) { return this; }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(samplesReadyCallback, remoteSamplesReadyCallback);
        }
    }

    private final SamplesReadyCallback samplesReadyCallback;
    private final RemoteSamplesReadyCallback remoteSamplesReadyCallback;
    private volatile boolean speakerMute;
    private volatile boolean microphoneMute;

    private JavaAudioDeviceModule(SamplesReadyCallback samplesReadyCallback,
            RemoteSamplesReadyCallback remoteSamplesReadyCallback) {
        this.samplesReadyCallback = samplesReadyCallback;
        this.remoteSamplesReadyCallback = remoteSamplesReadyCallback;
    }

    /** Hands recorded samples to the samples callback unless the microphone is muted. */
    public void deliverRecordedSamples(AudioSamples samples) {
        if (!microphoneMute && samplesReadyCallback != null) samplesReadyCallback.onWebRtcAudioRecordSamplesReady(samples);
    }

    /** Hands played-out samples to the remote-samples callback unless the speaker is muted. */
    public void deliverRemoteSamples(AudioSamples samples) {
        if (!speakerMute && remoteSamplesReadyCallback != null) remoteSamplesReadyCallback.onWebRtcAudioTrackSamplesReady(samples);
    }

    public boolean isSpeakerMute() { return speakerMute; }

    public boolean isMicrophoneMute() { return microphoneMute; }

    @Override
    public long getNativeAudioDeviceModulePointer() { return 0; }

    @Override
    public void release() { }

    @Override
    public void setSpeakerMute(boolean mute) { speakerMute = mute; }

    @Override
    public void setMicrophoneMute(boolean mute) { microphoneMute = mute; }
}
