/*
 * Serves as the base for recorders that take WebRTC video frames through the VideoSink callback
 * and raw audio bytes through offerAudioData, and encode them with MediaCodec. The constructor
 * starts a dedicated handler thread. Subclasses use its handler, the shared status, the listener
 * and the buffer info to carry out prepare, startRecording, stopRecording and finish.
 * EncoderConfig carries the stream parameters, with -1 marking values not yet known. EncoderTimer
 * turns webrtc frame times and audio buffer counts into presentation timestamps that both start
 * from the first video frame.
 */
package cz.renrotix.securitycamera.webrtc;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.HandlerThread;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import unnamed.CameraUtils;
import unnamed.EncoderEventListener;

public abstract class AvcEncoder implements VideoSink {

    public enum EncoderStatus {
        NEW,
        PREPARING,
        PREPARED_ERROR,
        PREPARED,
        RECORDING
    }

    protected MediaCodec.BufferInfo mBufferInfo;
    protected EncoderStatus status;
    protected EncoderTimer encTimer;
    protected CameraUtils.OutputUriPaths outputUriPaths;
    protected final HandlerThread encoderThread;
    protected final Handler encoderThreadHandler;
    protected EncoderEventListener encoderEvents;
    final Context context;

    public AvcEncoder(Context context, EncoderEventListener listener) {
        this.context = context;
        status = EncoderStatus.NEW;
        //create the encoder thread
        encoderThread = new HandlerThread("AvcEncoderThread");
        // The thread must be started before the handler is built, because getLooper only yields a
        // looper for a started thread.
        encoderThread.start();
        encoderThreadHandler = new Handler(encoderThread.getLooper());
        this.encoderEvents = listener;
    }

    public EncoderStatus getStatus() {
        return status;
    }

    /**
     * Prepares the encoder
     *
     * @param encoderConfig prepared encoder configuration
     */
    public abstract void prepare(EncoderConfig encoderConfig);

    public abstract void startRecording(Context context);

    public abstract void stopRecording(Context context);
    public abstract void finish(Context context);

    /**
     * Offers new audio data to the encoder
     * @param audioData raw audio data
     */
    public abstract void offerAudioData(byte[] audioData);

    /**
     * Does nothing by default, so frames are dropped unless a subclass overrides it.
     */
    @Override
    public void onFrame(VideoFrame videoFrame) {
    }

    /***
     * A helper class for encoder configuration
     */
    public static class EncoderConfig {
        /**
         * -1 marks a dimension or audio parameter not yet supplied; fps and bitrate start at 0 and
         * are not checked by the waiting methods.
         */
        int videoWidth = -1;
        int videoHeight = -1;
        int videoFps, videoBitrate;
        int audioSampleRate = -1;
        int audioChannels = -1;

        final boolean videoCallEnabled;
        final boolean audioCallEnabled;

        /**
         *
         * @param videoCall true if video is enabled
         * @param audioCall true if audio is enabled
         */
        public EncoderConfig(boolean videoCall, boolean audioCall) {
            this.videoCallEnabled = videoCall;
            this.audioCallEnabled = audioCall;
        }

        public EncoderConfig copy() {
            EncoderConfig newone = new EncoderConfig(videoCallEnabled, audioCallEnabled);
            newone.videoWidth = this.videoWidth;
            newone.videoHeight = this.videoHeight;
            newone.videoBitrate = this.videoBitrate;
            newone.videoFps = this.videoFps;
            newone.audioSampleRate = this.audioSampleRate;
            newone.audioChannels = this.audioChannels;
            return newone;
        }

        public void setAudioData(int sampleRate, int channels) {
            this.audioSampleRate = sampleRate;
            this.audioChannels = channels;
        }

        public void setVideoData(int w, int h, int fps, int bitrate) {
            this.videoWidth = w;
            this.videoHeight = h;
            this.videoFps = fps;
            this.videoBitrate = bitrate;
        }

        public boolean waitingForAudioData() {
            // True only when audio is enabled and either the sample rate or the channel count is
            // still -1; with audio disabled it returns false even if both are unset.
            return this.audioCallEnabled && (this.audioSampleRate == -1 || this.audioChannels == -1);
        }

        public boolean waitingForVideoData() {
            return this.videoCallEnabled && (this.videoWidth == -1 || this.videoHeight == -1);
        }

    }

    /**
     * A helper class to determine video and audio timestamps based on raw data from webrtc
     */
    public static class EncoderTimer {
        private final int audioChannels;
        private final int audioSampleRate;
        private long audioSamples;
        private long firstVideoFrameTsNs;

        public EncoderTimer(int audioChannels, int samplingRate) {
            this.audioChannels = audioChannels;//mono=1, stereo=2
            this.audioSampleRate = samplingRate;
            this.firstVideoFrameTsNs = -1;
            this.audioSamples = 0;
        }

        public long getAudioTsUs(int audioBytesLength) {
            // Audio gets -1 until a video frame has set the time origin, so audio timestamps line
            // up with the start of video.
            if (this.firstVideoFrameTsNs == -1) {
                return -1; //wait for the first video frame to get it's timestamp
            } else {
                int sampleSizeInBytes = 2;
                // Assumes 16-bit samples; e.g. 1920 bytes, 2 channels and 48000 Hz give
                // 1920/2*1000000/48000/2 = 10000 µs per buffer.
                int audioDurMicroSeconds = audioBytesLength / audioChannels * 1000000 / audioSampleRate / sampleSizeInBytes;
                // The counter advances once per call, so 10000 µs buffers return 0, 10000, 20000;
                // the current buffer's duration multiplies the count of earlier calls.
                return audioSamples++ * audioDurMicroSeconds;
            }
        }

        public long getVideoFrameTsUs(long videoFrameTimestampNs) {
            if (this.firstVideoFrameTsNs == -1) {
                // The first frame seen becomes the origin and gets timestamp 0.
                this.firstVideoFrameTsNs = videoFrameTimestampNs;
            }
            // Converts nanoseconds to microseconds: a frame 33,000,000 ns after the first yields
            // 33000.
            return (videoFrameTimestampNs - this.firstVideoFrameTsNs) / 1000;
        }
    }

    /**
     * Mutable holder of a buffer index
     * Cannot use Integer (easier to pass by reference)
     */
    public static class BufferIndexHolder {
        /**
         * Starts at -1 and is written by whoever holds the object, letting a called method hand an
         * index back.
         */
        int index = -1;
    }

}
