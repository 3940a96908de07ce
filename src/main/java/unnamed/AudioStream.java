package unnamed;

/** Base of the audio tracks of a StreamSession: the audio parameters of the stream. */
public abstract class AudioStream extends AbstractMediaStream {
    protected AudioConstants mQuality;

    /**
     * The quality object is kept, not cloned, so changes to it reach this stream.
     */
    public AudioStream(CameraSettingsManager settings, AudioConstants quality) {
        super(settings);
        this.mQuality = quality;
    }

    public AudioConstants getAudioQuality() {
        return mQuality;
    }
}
