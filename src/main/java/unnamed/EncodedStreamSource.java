package unnamed;

/** A stream whose encoder output is read through an EncodedOutputStream; told its read errors. */
public interface EncodedStreamSource {
    /**
     * Never null: EncodedOutputStream passes String.valueOf of the exception message.
     */
    void onMediaCodecOutputError(String message);
}
