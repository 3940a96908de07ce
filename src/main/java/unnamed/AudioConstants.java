package unnamed;

/**
 * Audio constants: the AAC sampling frequency table (index from the ADTS header / AudioSpecificConfig)
 * and the sampling rates the app tests the device's encoders with.
 */
public final class AudioConstants {
    private AudioConstants() {}

    public static final int[] AAC_SAMPLING_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
    };

    public static final int[] HW_SUPPORTED_SAMPLING_RATES = {8000, 16000, 22050, 44100, 48000};
}
