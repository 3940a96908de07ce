package unnamed;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Audio constants: the AAC sampling frequency table (index from the ADTS header / AudioSpecificConfig)
 * and the sampling rates the app tests the device's encoders with; an instance holds the
 * parameters of one AAC stream (mono, 16 bit PCM source).
 */
public class AudioConstants implements Cloneable {
    /** sampling rates in the order of their AAC sampling frequency index */
    public static final int[] AAC_SAMPLING_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};
    /** sampling rates every device records */
    public static final int[] HW_SUPPORTED_SAMPLING_RATES = {8000, 11025, 16000, 22050, 44100};
    private static final int BITS_PER_SAMPLE_AAC = 2;

    private int samplingRate;

    public AudioConstants(int samplingRate) {
        this.samplingRate = samplingRate;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    public int getChannelsCount() {
        return 1;
    }

    public int getChannelsAudioFormat() {
        return AudioFormat.CHANNEL_IN_MONO;
    }

    /** bits per second of the encoded stream */
    public int getBitRate() {
        return samplingRate * BITS_PER_SAMPLE_AAC;
    }

    public int getAacSamplingRateIndex() {
        for (int i = 0; i < AAC_SAMPLING_RATES.length; i++) {
            if (AAC_SAMPLING_RATES[i] == samplingRate) return i;
        }
        return -1;
    }

    public static int getAacProfileNo() {
        return MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    }

    public static int getEncodingDepthAudioFormat() {
        return AudioFormat.ENCODING_PCM_16BIT;
    }

    /** Hardware sampling rates ordered by their distance from the wanted rate. */
    public static Integer[] getClosestSamplingRates(int samplingRate) {
        List<Integer> rates = new ArrayList<>();
        for (int r : HW_SUPPORTED_SAMPLING_RATES) rates.add(r);
        rates.sort(Comparator.comparingInt(r -> Math.abs(r - samplingRate)));
        return rates.toArray(new Integer[0]);
    }

    /** Parses the sampling rate given as a URL parameter. */
    public void parseQuality(String quality) {
        try {
            samplingRate = Integer.parseInt(quality.trim());
        } catch (NumberFormatException | NullPointerException e) {
            Log2.rootTree.e("Wrong audio quality %s", quality);
        }
    }

    @Override
    public String toString() {
        return samplingRate + " Hz, " + getBitRate() + " b/s, AAC index " + getAacSamplingRateIndex() + " " + Arrays.toString(new int[]{getChannelsCount()});
    }

    @Override
    public AudioConstants clone() {
        return new AudioConstants(samplingRate);
    }
}
