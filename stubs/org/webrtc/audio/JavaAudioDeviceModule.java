// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.Logging;

/**
 * Audio device module, as WebRTC's Java one works: while a connected peer connection sends an
 * audio track of its factory, it records the microphone through an AudioRecord (voice
 * communication source, mono 16 bit, 10 ms buffers at the device's sample rate) and hands each
 * buffer (zeroed while the microphone is muted) to the sending tracks; audio received from the
 * other peer is played out here, zeroed while the speaker is muted, and reported to the
 * remote-samples callback as played. No codec or network runs between the two.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    private static final String TAG = "JavaAudioDeviceModule";
    private static final int DEFAULT_SAMPLE_RATE_HZ = 16000;
    private static final int BUFFERS_PER_SECOND = 100;
    private static final int BUFFER_SIZE_FACTOR = 2;
    private static final long AUDIO_RECORD_THREAD_JOIN_TIMEOUT_MS = 2000;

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

    /** Gets the recorded microphone buffers (here: the sending audio tracks). */
    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    /** The app's WebRTC build reports played-out (remote) samples too. */
    public interface RemoteSamplesReadyCallback {
        void onWebRtcAudioTrackSamplesReady(AudioSamples samples);
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private final int sampleRate;
        private RemoteSamplesReadyCallback remoteSamplesReadyCallback;
        private boolean useHardwareAcousticEchoCanceler = true;
        private boolean useHardwareNoiseSuppressor = true;

        private Builder(Context context) {
            this.context = context;
            this.sampleRate = getSampleRate((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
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

        /**
         * Both hardware-effect flags are stored but never passed on, so no echo canceler or noise
         * suppressor is attached to the recorder. WebRTC's module enables these platform effects
         * on the AudioRecord session when asked and when they are available.
         */
        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(sampleRate, remoteSamplesReadyCallback);
        }
    }

    /** The device's output sample rate, used for recording and playout (WebRtcAudioManager). */
    private static int getSampleRate(AudioManager audioManager) {
        String rate = audioManager == null ? null : audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        return rate == null ? DEFAULT_SAMPLE_RATE_HZ : Integer.parseInt(rate);
    }

    private final int sampleRate;
    private final RemoteSamplesReadyCallback remoteSamplesReadyCallback;
    private final List<SamplesReadyCallback> sendStreams = new CopyOnWriteArrayList<>();
    private volatile boolean speakerMute;
    private volatile boolean microphoneMute;
    private AudioRecordThread audioThread;

    private JavaAudioDeviceModule(int sampleRate, RemoteSamplesReadyCallback remoteSamplesReadyCallback) {
        this.sampleRate = sampleRate;
        this.remoteSamplesReadyCallback = remoteSamplesReadyCallback;
    }

    /** A sending audio track got connected: recording runs while there is one. */
    public synchronized void addSendStream(SamplesReadyCallback stream) {
        sendStreams.add(stream);
        if (audioThread == null) {
            audioThread = new AudioRecordThread();
            audioThread.start();
        }
    }

    public synchronized void removeSendStream(SamplesReadyCallback stream) {
        sendStreams.remove(stream);
        if (sendStreams.isEmpty()) stopRecording();
    }

    private synchronized void stopRecording() {
        AudioRecordThread thread = audioThread;
        audioThread = null;
        if (thread == null) return;
        thread.keepAlive = false;
        if (thread == Thread.currentThread()) return;
        try {
            thread.join(AUDIO_RECORD_THREAD_JOIN_TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Plays out audio received from the other peer (zeros while the speaker is muted). */
    public void playOut(AudioSamples samples) {
        // Nothing reaches an AudioTrack here: the samples, zeroed when muted, only go to the
        // remote-samples callback. WebRTC's module writes received audio to an AudioTrack for
        // playback.
        AudioSamples played = speakerMute ? new AudioSamples(samples.getAudioFormat(), samples.getChannelCount(),
                samples.getSampleRate(), new byte[samples.getData().length]) : samples;
        if (remoteSamplesReadyCallback != null) remoteSamplesReadyCallback.onWebRtcAudioTrackSamplesReady(played);
    }

    private class AudioRecordThread extends Thread {
        volatile boolean keepAlive = true;

        AudioRecordThread() {
            super("AudioRecordJavaThread");
            setDaemon(true);
        }

        @Override
        public void run() {
            // The thread keeps its default priority here. WebRTC's record thread raises itself to
            // urgent-audio priority before it records.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(2 * sampleRate / BUFFERS_PER_SECOND);
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                Logging.e(TAG, "AudioRecord.getMinBufferSize failed: " + minBufferSize);
                return;
            }
            AudioRecord audioRecord;
            try {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(BUFFER_SIZE_FACTOR * minBufferSize, byteBuffer.capacity()));
            } catch (IllegalArgumentException | UnsupportedOperationException e) {
                Logging.e(TAG, "Creation of audio recorder failed: " + e.getMessage());
                return;
            }
            try {
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    Logging.e(TAG, "Creation or initialization of audio recorder failed.");
                    return;
                }
                audioRecord.startRecording();
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    Logging.e(TAG, "AudioRecord.startRecording failed");
                    return;
                }
                while (keepAlive) {
                    byteBuffer.clear();
                    int bytesRead = audioRecord.read(byteBuffer, byteBuffer.capacity());
                    if (bytesRead == byteBuffer.capacity()) {
                        byte[] data = new byte[bytesRead];
                        if (!microphoneMute) {
                            byteBuffer.clear();
                            byteBuffer.get(data);
                        }
                        AudioSamples samples = new AudioSamples(audioRecord.getAudioFormat(),
                                audioRecord.getChannelCount(), audioRecord.getSampleRate(), data);
                        if (keepAlive) {
                            for (SamplesReadyCallback stream : sendStreams) stream.onWebRtcAudioRecordSamplesReady(samples);
                        }
                    } else {
                        Logging.e(TAG, "AudioRecord.read failed: " + bytesRead);
                        // Failures are only logged here. WebRTC's module also reports start and
                        // read errors to an error callback set on its builder.
                        if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) keepAlive = false;
                    }
                }
                audioRecord.stop();
            } finally {
                audioRecord.release();
            }
        }
    }

    /**
     * Always 0 here, since no native module exists. WebRTC's module returns the address of a
     * native audio device module that it creates on the first call.
     */
    @Override
    public long getNativeAudioDeviceModulePointer() { return 0; }

    @Override
    public void release() {
        sendStreams.clear();
        stopRecording();
    }

    @Override
    public void setSpeakerMute(boolean mute) { speakerMute = mute; }

    @Override
    public void setMicrophoneMute(boolean mute) { microphoneMute = mute; }
}
