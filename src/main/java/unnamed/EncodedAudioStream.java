package unnamed;

/** An audio stream with encoder output (AacAudioStream). */
public interface EncodedAudioStream extends EncodedStreamSource {
}
