// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Hands out peer connections, sources and tracks once initialize has run, passing each peer
 * connection and audio source the audio module if it is a JavaAudioDeviceModule, else null.
 */
public class PeerConnectionFactory {
    public static final String TRIAL_ENABLED = "Enabled";

    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-signaling");
        t.setDaemon(true);
        return t;
    });

    /** The one thread that runs observer callbacks of every peer connection, in order. */
    static ExecutorService signalingExecutor() {
        return SIGNALING;
    }

    private static volatile boolean initialized;

    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            /**
             * Dropped in this stub, as is the tracer flag below; WebRTC passes both on to native
             * initialization.
             */
            public Builder setFieldTrials(String fieldTrials) { return this; }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) { return this; }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    public static class Options {
        public int networkIgnoreMask;
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
    }

    public static class Builder {
        private Options options;
        private AudioDeviceModule audioDeviceModule;

        private Builder() { }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory(options, audioDeviceModule);
        }
    }

    private final Options options;
    private final AudioDeviceModule audioDeviceModule;
    private boolean disposed;

    private PeerConnectionFactory(Options options, AudioDeviceModule audioDeviceModule) {
        this.options = options;
        this.audioDeviceModule = audioDeviceModule;
    }

    /**
     * Only sets the flag the builder checks; unlike WebRTC, nothing native loads and the options
     * are ignored.
     */
    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        return new PeerConnection(rtcConfig, observer, javaAudioDeviceModule());
    }

    /** The audio device that records and plays for this factory's peer connections. */
    private JavaAudioDeviceModule javaAudioDeviceModule() {
        return audioDeviceModule instanceof JavaAudioDeviceModule ? (JavaAudioDeviceModule) audioDeviceModule : null;
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints, javaAudioDeviceModule());
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id, source);
    }

    /**
     * Always false here, and stopAecDump does nothing, whereas WebRTC starts a dump to the file.
     */
    public boolean startAecDump(int fileDescriptor, int fileSizeLimitBytes) {
        return false;
    }

    public void stopAecDump() { }

    public void dispose() {
        disposed = true;
    }

    public static void stopInternalTracingCapture() { }

    public static void shutdownInternalTracer() { }
}
