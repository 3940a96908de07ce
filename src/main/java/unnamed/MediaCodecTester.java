/*
 * Probes the device's H.264 video encoders and AAC audio encoders, and records which ones work in
 * a private SharedPreferences file so that later recording and HLS code can pick an encoder
 * without testing again. Candidate lists come from MediaCodecList and are sorted with hardware
 * encoders first; the encoder the platform recommends for the exact format is then moved to the
 * front. Each debug* method tries the candidates in order by creating and configuring them, and
 * all except debugVideoEncodersForEncoding also start them. Each stores the first encoder that
 * works, or a failure, under a key prefix built from the tested parameters. The HLS probe also
 * feeds a synthetic YUV frame to collect the SPS and PPS and can measure throughput. Failing video
 * encoders are blacklisted, testAudioVideoSync runs the whole probe once, and the constructor
 * wipes everything when the SDK level or VERSION changes.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One instance owns the preferences handle and the two in-memory encoder-list caches. The caches
 * live only as long as the instance, while the preference entries survive across instances and app
 * restarts until the constructor clears them.
 */
public class MediaCodecTester {

    /**
     * The order matters because getSupportedYUVFormat walks this array in its outer loop. A codec
     * that offers both formats is therefore recorded with the planar one.
     */
    public static final int[] SUPPORTED_COLOR_YUV_FORMATS = new int[] {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
    }; // in the order of preference
    /**
     * Opened in the constructor. It holds the cached probe results, the blacklist flags, the
     * "supportedResolutions" and "supportedSamplingRates" lists, and the "sdk", "version" and
     * "success" markers.
     */
    private final SharedPreferences preferences;

    private static final String VIDEO_MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
    /**
     * Used only by debugVideoEncodersForHLS to build the probe's VideoQuality. The 20 fps rate
     * matches the 50 ms presentation-time step that searchSPSandPPS adds for each queued frame.
     */
    private static final int TEST_CODEC_FRAME_RATE = 20; // in fps
    private static final float TEST_CODEC_BITS_PER_PIXEL = 0.1F;
    private static final int TEST_CODEC_KEY_FRAME_INTERVAL = 1; // in sec
    /**
     * Used only by generateIntroTsFile, so the intro can use a longer key-frame interval than the
     * probe does.
     */
    private static final int INTRO_FRAME_RATE = 20; // in fps
    private static final float INTRO_BITS_PER_PIXEL = 0.1F;
    private static final int INTRO_KEY_FRAME_INTERVAL = 2; // in sec
    private static final String AUDIO_MIME_TYPE = "audio/mp4a-latm"; // Advanced Audio Coding
    /**
     * Passed to AudioConstants when building the audio settings for the intro file.
     */
    private static final int INTRO_SAMPLING_RATE = 8_000; // in Hz

    /**
     * Compared with the stored "version" in the constructor. Any mismatch clears every stored
     * result, so all probes run again.
     */
    private static final int VERSION = 4; // increment to reset all preferences
    /**
     * Last audio encoder list, shared by both audio probe methods. debugAudioRecordAndEncoders may
     * replace it with a rotated copy in which the encoder that just worked comes first.
     */
    private String[] sAudioEncoders = null;
    /**
     * Last video encoder list. debugVideoEncodersForHLS may replace it with rotated clones in
     * which the working encoder comes first.
     */
    private VideoEncoderInfo[] sVideoEncoders = null;

    /**
     * On a first run both stored ints read as 0, which never equals VERSION, so the file is
     * cleared and stamped. After that the file is wiped only when the OS SDK level or VERSION
     * changes, because results measured on another OS level may no longer hold.
     */
    public MediaCodecTester(Context context){
        preferences = getPreferences(context);
        final int sdk = Build.VERSION.SDK_INT;
        // apply() writes to disk asynchronously but updates the in-memory map immediately, so
        // reads made right after the constructor already see the cleared state.
        if(sdk != preferences.getInt("sdk", 0) || VERSION != preferences.getInt("version", 0)){
            preferences.edit()
                    .clear()
                    .putInt("sdk", sdk)
                    .putInt("version", VERSION)
                    .apply();
        }
    }

    /**
     * Only logs at error level when the condition is false. It neither throws nor returns a value,
     * so the caller carries on after the call.
     */
    private void check(boolean condition, String message) {
        if (!condition) {
            Log2.rootTree.e(message);
            Log2.rootTree.e(message);
        }
    }

    /**
     * Reads the interrupt flag without clearing it. This lets testAudioVideoSync stop its loops
     * and still see the interruption later, when it records the final "success" flag.
     */
    private boolean checkThreadInterrupted() {
        if(Thread.currentThread().isInterrupted()){
            Log2.rootTree.e("Generating interrupted");
            return true;
        }
        return false;
    }

    /**
     * Builds one YUV 4:2:0 frame: width*height luma bytes followed by half as many chroma bytes.
     * For example, 640x480 gives 307200 + 153600 = 460800 bytes. The same buffer is fed whether
     * the encoder was configured for planar or semi-planar input.
     */
    private byte[] createTestImage(int width, int height) {
        byte[] testImage = new byte[width * height * 3 / 2];

        // Luma bytes follow a repeating ramp from 40 to 238 (i % 199) rather than a constant
        // value.
        for (int i = 0; i < width * height; i++) {
            testImage[i] = (byte) (40 + (i % 199));
        }
        // Fills the chroma area two bytes at a time. The second byte of each pair is offset by 99,
        // so the interleaved pairs differ.
        for (int i = width * height; i < testImage.length; i += 2) {
            testImage[i] = (byte) (40 + (i % 200));
            testImage[i + 1] = (byte) (40 + ((i + 99) % 200));
        }

        return testImage;
    }

    /** returns audio encoders for the mime type, hardware encoders first */
    private String[] findAudioEncoders16(String mimeType) {
        // Any non-empty cached list is returned as it is, so the enumeration below runs once per
        // instance. An empty list is not treated as cached and is rebuilt on the next call.
        if (sAudioEncoders != null && sAudioEncoders.length > 0) {
            return sAudioEncoders;
        }
        Log2.rootTree.d("Looking for audio encoders at Android ver < 21");
        final List<String> encoders = new ArrayList<>();
        final int numCodecs = MediaCodecList.getCodecCount();
        // Uses the static index-based MediaCodecList enumeration. The break after the first
        // matching type adds each codec name only once.
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) { // filter for encoders only
                for (String type : codecInfo.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        encoders.add(codecInfo.getName());
                        break;
                    }
                }
            }
        }
        // AudioEncoderComparator moves names it classifies as software behind the hardware ones;
        // otherwise the enumeration order is kept, because Collections.sort is stable.
        Collections.sort(encoders, new AudioEncoderComparator());
        sAudioEncoders = encoders.toArray(new String[0]);
        return sAudioEncoders;
    }

    /**
     * The cached list is reused only when findEncoderForFormat names the encoder that is already
     * first. Otherwise, including when the platform recommends nothing (null), the list is
     * rebuilt, so a different format can reorder it.
     */
    private String[] findAudioEncoders21(String mimeType, MediaFormat audioMediaFormat){
        Log2.rootTree.d("Looking for audio encoders at Android ver >= 21");
        final List<String> encoders = new ArrayList<>();
        // REGULAR_CODECS enumerates only codecs meant for ordinary encoding and decoding, as
        // opposed to ALL_CODECS.
        final MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        final String recommendedEncoderName = codecList.findEncoderForFormat(audioMediaFormat);
        Log2.rootTree.d("Got recommended codecs: %s", recommendedEncoderName);
        if (sAudioEncoders != null && sAudioEncoders.length > 0
                && recommendedEncoderName != null && recommendedEncoderName.equals(sAudioEncoders[0])) {
            return sAudioEncoders;
        }
        for (MediaCodecInfo codecInfo : codecList.getCodecInfos()) {
            if (codecInfo.isEncoder()) { // filter for encoders only
                for (String type : codecInfo.getSupportedTypes()) {
                    if (mimeType.equalsIgnoreCase(type)) {
                        encoders.add(codecInfo.getName());
                    }
                }
            }
        }
        Collections.sort(encoders, new AudioEncoderComparator());
        // Moves the recommended name to index 0 and keeps the sorted order of the rest. For
        // example, [H1, H2, S1] with S1 recommended becomes [S1, H1, H2]. If the recommended name
        // is not in the list, nothing moves.
        if(recommendedEncoderName != null) {
            // put the recommended encoder to first place
            for (int i = 0; i < encoders.size(); i++) {
                if (encoders.get(i).equals(recommendedEncoderName)) {
                    String recommendedEncoder = encoders.remove(i);
                    encoders.add(0, recommendedEncoder);
                    break;
                }
            }
        }
        sAudioEncoders = encoders.toArray(new String[0]);
        return sAudioEncoders;
    }

    /**
     * Walks the codec indices from last to first. Because the sort that follows is stable,
     * encoders that compare equal stay in this reversed enumeration order.
     */
    private VideoEncoderInfo[]  findVideoEncoders16(String mimeType){
        if (sVideoEncoders != null && sVideoEncoders.length > 0) {
            return sVideoEncoders;
        }
        Log2.rootTree.d("Looking for video encoders at Android ver < 21");
        final List<VideoEncoderInfo> encoders = new ArrayList<>();
        final int numCodecs = MediaCodecList.getCodecCount();
        for (int i = numCodecs - 1; i >= 0; i--) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) { // filter for encoders only
                for (String type : codecInfo.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        // Yields -1 when the codec offers neither planar nor semi-planar YUV
                        // input. Such encoders are filtered out just below.
                        int supportedColorFormat = getSupportedYUVFormat(codecInfo, mimeType);
                        boolean supportsSurface = isSurfaceFormatSupported(codecInfo, mimeType);
                        final VideoEncoderInfo encoder = new VideoEncoderInfo(codecInfo.getName(), supportedColorFormat, supportsSurface);
                        // contains() uses VideoEncoderInfo.equals, which compares name and color
                        // format only. A codec listing the mime type more than once is therefore
                        // kept once.
                        if(VideoEncoderInfo.colorFormatOf(encoder) > -1 && !encoders.contains(encoder)) {
                            encoders.add(encoder);
                        }
                    }
                }
            }
        }
        Collections.sort(encoders, new VideoEncoderComparator());
        sVideoEncoders = encoders.toArray(new VideoEncoderInfo[0]);
        return sVideoEncoders;
    }

    /**
     * Uses the same cache rule as findAudioEncoders21, comparing the recommendation with the name
     * of the first cached VideoEncoderInfo.
     */
    private VideoEncoderInfo[] findVideoEncoders21(String mimeType, MediaFormat videoMediaFormat){
        Log2.rootTree.d("Looking for video encoders at Android ver >= 21");
        final List<VideoEncoderInfo> videoEncoders = new ArrayList<>();
        final MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        // Needs KEY_FRAME_RATE to be present in the format; getVideoMediaFormatForQuality always
        // sets it.
        final int fps = videoMediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        final String recommendedEncoderName = codecList.findEncoderForFormat(videoMediaFormat);
        Log2.rootTree.d("Got recommended codecs: %s", recommendedEncoderName);
        if (sVideoEncoders != null && sVideoEncoders.length > 0 && recommendedEncoderName != null
                && recommendedEncoderName.equals(VideoEncoderInfo.nameOf(sVideoEncoders[0]))) {
            return sVideoEncoders;
        }
        // Each candidate becomes a VideoEncoderInfo carrying its preferred YUV format and whether
        // it accepts Surface input. Both helpers read the same capabilities for the mime type.
        for (MediaCodecInfo codecInfo : codecList.getCodecInfos()) {
            if (codecInfo.isEncoder()) { // filter for encoders only
                for (String type : codecInfo.getSupportedTypes()) {
                    if (mimeType.equalsIgnoreCase(type)) {
                        int supportedColorFormat = getSupportedYUVFormat(codecInfo, mimeType);
                        boolean supportsSurface = isSurfaceFormatSupported(codecInfo, mimeType);
                        final VideoEncoderInfo encoder = new VideoEncoderInfo(codecInfo.getName(), supportedColorFormat, supportsSurface);
                        if(VideoEncoderInfo.colorFormatOf(encoder) > -1 && !videoEncoders.contains(encoder)) {
                            videoEncoders.add(encoder);
                        }
                    }
                }
            }
        }
        // VideoEncoderComparator orders hardware before software, then "c2." names before others,
        // then planar before semi-planar. Only after that is the recommended encoder pulled to the
        // front.
        Collections.sort(videoEncoders, new VideoEncoderComparator());
        if (recommendedEncoderName != null) {
            // put the recommended encoder to first place
            for (int i = 0; i < videoEncoders.size(); i++) {
                if (VideoEncoderInfo.nameOf(videoEncoders.get(i)).equals(recommendedEncoderName)) {
                    VideoEncoderInfo recommendedEncoder = videoEncoders.remove(i);
                    videoEncoders.add(0, recommendedEncoder);
                    break;
                }
            }
        }

        sVideoEncoders = videoEncoders.toArray(new VideoEncoderInfo[0]);
        return sVideoEncoders;
    }

    /**
     * Looks up the HLS result for the size without the frame-rate check. Inside testAudioVideoSync
     * this is a cache hit on the entry written moments earlier. When an encoder exists, it is
     * handed to IntroGenerator with the intro quality and 8 kHz audio settings. Every Throwable is
     * logged and swallowed here, so a failing intro does not propagate into the caller's loop.
     */
    private void generateIntroTsFile(Context context, int width, int height) {
        final VideoQuality recVideoQuality = new VideoQuality(width, height,
                INTRO_FRAME_RATE, INTRO_KEY_FRAME_INTERVAL, INTRO_BITS_PER_PIXEL);
        final AudioConstants recAudioConstants = new AudioConstants(INTRO_SAMPLING_RATE);
        try {
            VideoEncoderResult videoEncodeResult = debugVideoEncodersForHLS(width, height, false);
            if (videoEncodeResult.isSuccess()) {
                IntroGenerator generator = new IntroGenerator(
                        context, recVideoQuality, recAudioConstants, videoEncodeResult);
                generator.start();
            }
            else {
                Log2.rootTree.e("Cannot generate intro file: Resolution not supported with the MediaCodec");
            }
        } catch (Throwable t) {
            Log2.rootTree.e(t, "Error generating intro file: %s", t.getMessage());
        }
    }

    /**
     * Builds the AAC format field by field. The same object serves both findEncoderForFormat and
     * configure, so the recommended encoder is chosen for exactly the settings that are tested.
     */
    public static MediaFormat getAudioMediaFormatForQuality(AudioConstants audioQuality) {
        final MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioQuality.getBitRate());
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, audioQuality.getChannelsCount());
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, audioQuality.getSamplingRate());
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, AudioConstants.getAacProfileNo());
        return mediaFormat;
    }

    /**
     * Key prefix for debugAudioEncodersForEncoding. For example, 8000 Hz, 32000 bit/s and 1
     * channel give "d-8000-32000-1-". The leading letter keeps these keys apart from the "a-",
     * "b-" and "c-" namespaces.
     */
    private String getAudioPrefixForEncoding(AudioConstants audioQuality) {
        return "d-" + audioQuality.getSamplingRate() + "-" + audioQuality.getBitRate()
                + "-" + audioQuality.getChannelsCount() + "-";
    }

    /**
     * Prefix for the combined AudioRecord and encoder probe, keyed by sampling rate only, for
     * example "b-44100-".
     */
    private String getAudioPrefixForRecording(int samplingRate) {
        return ("b-" + samplingRate + "-");
    }

    /**
     * Only the two formats in SUPPORTED_COLOR_YUV_FORMATS get names. Anything else, including the
     * -1 stored in failed results, prints "Unknown".
     */
    private static String getColorFormatName(int colorFormat) {
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                return "COLOR_FormatYUV420Planar";
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                return "COLOR_FormatYUV420SemiPlanar";
            default:
                return "Unknown";
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("cz.renrotix.securitycamera.config_video", Context.MODE_PRIVATE);
    }

    /** gets resolutions supported by MediaCodec. */
    public static List<Point> getSupportedResolutions(Context context) {
        // Static variant that opens the preferences itself, for callers without an instance. It
        // returns whatever saveVideoResultForHLS last stored, or an empty list before any probe
        // has run.
        SharedPreferences preferences = getPreferences(context);
        String resolutionsStr = preferences.getString("supportedResolutions", "");
        return resolutionsStrToPointList(resolutionsStr);
    }

    /** @return color format, or -1 if not found */
    private int getSupportedYUVFormat(MediaCodecInfo codecInfo, String mimeType) {
        // Returns the first entry of SUPPORTED_COLOR_YUV_FORMATS that the codec lists. Because
        // that array is walked in the outer loop, the preference order decides, not the codec's
        // own listing order.
        final MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
        Log2.rootTree.d("+++ codec: %1$s supported color formats: %2$s", codecInfo.getName(), Arrays.toString(capabilities.colorFormats));
        for (int possibleColorFormat : SUPPORTED_COLOR_YUV_FORMATS) {
            for (int colorFormat : capabilities.colorFormats) {
                if (colorFormat == possibleColorFormat) {
                    return colorFormat;
                }
            }
        }

        return -1;
    }

    /**
     * The blacklist key is built from codec name, width, height and color format, and
     * StringUtils.joinKey appends the color format and the "-unusable" suffix. Frame rate, bit
     * rate and key interval are not part of the key, so a failure in either video probe at a size
     * skips that encoder and format in both.
     */
    private String getUsableVideoCodecKey(String codecName, int width, int height, int colorFormat) {
        StringBuilder key = new StringBuilder().append(codecName).append("-").append(width).append("-").append(height);
        return StringUtils.joinKey(key, "-",  colorFormat, "-unusable").toString();
    }

    /**
     * createVideoFormat fills in mime type, width and height. Callers add KEY_COLOR_FORMAT for
     * each candidate just before configure. The format passed to findEncoderForFormat does not
     * carry a color format.
     */
    public static MediaFormat getVideoMediaFormatForQuality(VideoQuality videoQuality) {
        final MediaFormat mediaFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, videoQuality.getResolutionX(), videoQuality.getResolutionY());
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoQuality.getBitRate()); // bit per second
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, videoQuality.getFrameRate()); // frames per second
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, videoQuality.getKeyFrameInterval()); // keyframe interval/period in sec
        return mediaFormat;
    }

    /**
     * Example: 1280x720 at 20 fps, 2 s key frames and 0.1 bits per pixel gives
     * "c-1280x720-20-2-10-". Bits per pixel is scaled by 100 and rounded, so no float text appears
     * in the key.
     */
    private String getVideoPrefixForEncoding(VideoQuality videoQuality) {
        return "c-" + videoQuality.getResolutionX() + "x" + videoQuality.getResolutionY()
                + "-" + videoQuality.getFrameRate()
                + "-" + videoQuality.getKeyFrameInterval()
                + "-" + Math.round(videoQuality.getBitsPerPixel() * 100.0F) + "-";
    }

    /**
     * Depends on size and orientation only, so "a-1280x720-" and "a-720x1280-" are separate
     * entries.
     */
    private String getVideoPrefixForHls(int width, int height) {
        return "a-" + width + "x" + height + "-";
    }

    private static boolean isPlanar(int colorFormat) {
        return colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    }

    /**
     * The name is lowercased and compared with lowercased prefixes. It counts as software if it
     * starts with the first literal prefix or with "c2.android.", or if it starts with neither
     * "omx." nor "c2.". For example, "c2.android.avc.encoder" and "myencoder" are software, while
     * "c2.abc.avc.encoder" is hardware.
     */
    private static boolean isSoftwareCodec(String name) {
        final String prefix = "OMX.";
        String nameLowCase = name.toLowerCase();
        return nameLowCase.startsWith("OMX.google.".toLowerCase())
                || nameLowCase.startsWith("c2.android.")
                || !(nameLowCase.startsWith(prefix.toLowerCase())
                    || nameLowCase.startsWith("c2."));
    }

    /**
     * True when the codec lists COLOR_FormatSurface among its input formats, meaning it can take
     * frames from a Surface. The value is stored and reported but does not affect candidate
     * selection here.
     */
    private boolean isSurfaceFormatSupported(MediaCodecInfo codecInfo, String mimeType) {
        MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(mimeType);
        for (int colorFormat : caps.colorFormats) {
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the flag that saveVideoCodecUnusable writes. A missing key means the encoder has not
     * failed at this size and color format.
     */
    private boolean isVideoCodecUnusable(VideoEncoderInfo encoder, VideoQuality videoQuality) {
        String key = getUsableVideoCodecKey(VideoEncoderInfo.nameOf(encoder),
                videoQuality.getResolutionX(), videoQuality.getResolutionY(),
                VideoEncoderInfo.colorFormatOf(encoder));
        return preferences.getBoolean(key, false);
    }

    /**
     * Joins the values with '|' and no trailing separator. For example, [44100, 8000] gives
     * "44100|8000", and an empty list gives "".
     */
    private String listIntegerToString(List<Integer> items) {
        final StringBuilder str = new StringBuilder();
        for (int index = 0; index < items.size(); index++) {
            int rate = items.get(index);
            if (index > 0) {
                str.append('|');
            }
            str.append(rate);
        }
        return str.toString();
    }

    /**
     * Writes sizes as "WxH" joined by '|', for example "1280x720|640x480".
     * resolutionsStrToPointList reads this format back.
     */
    private String listSizeToString(List<Point> items) {
        final StringBuilder str = new StringBuilder();
        for (int index = 0; index < items.size(); index++) {
            Point size = items.get(index);
            if (index > 0) {
                str.append('|');
            }
            str.append(size.x);
            str.append('x');
            str.append(size.y);
        }
        return str.toString();
    }

    /**
     * Rotates the array left by one in place, for example [A,B,C] becomes [B,C,A]; arrays of
     * length 0 or 1 are left unchanged. The probe loops call it after each candidate that does not
     * work, so the backup's first entry is always the candidate about to be tried.
     */
    private <T> void putFirstToEnd(T[] objects) {
        if(objects.length > 1) {
            T first = objects[0];
            System.arraycopy(objects, 1, objects, 0, objects.length - 1);
            objects[objects.length - 1] = first;
        }
    }

    /**
     * Parses the listSizeToString format. Entries not of the form "<int>x<int>" are dropped, so
     * "1280x720|bad|640x480" gives two points. Null or empty input gives a new mutable list, which
     * saveVideoResultForHLS then adds to.
     */
    private static List<Point> resolutionsStrToPointList(String str) {
        if(str == null || str.isEmpty()){
            return new ArrayList<>();
        }
        final String[] resolutions = str.split("\\|");
        final ArrayList<Point> list = new ArrayList<>(resolutions.length);
        for (String resolution : resolutions) {
            String[] pairs = resolution.split("x");
            if (pairs.length == 2) {
                try {
                    int width = Integer.parseInt(pairs[0]);
                    int height = Integer.parseInt(pairs[1]);
                    Point size = new Point(width, height);
                    list.add(size);
                } catch (NumberFormatException e) {
                    //skip
                }
            }
        }
        return list;
    }

    /**
     * Parses '|'-separated integers and drops parts that are not numbers. The result is always a
     * new mutable list, because saveAudioRecordAndEncodeResult edits it.
     */
    private List<Integer> samplingRatesStrToList(String str) {
        if(str == null || str.isEmpty()){
            return new ArrayList<>();
        }
        final String[] samplingRates = str.split("\\|");
        final ArrayList<Integer> list = new ArrayList<>(samplingRates.length);
        for (String rateStr : samplingRates) {
            try {
                int rate = Integer.parseInt(rateStr);
                list.add(rate);
            } catch (NumberFormatException e) {
                //skip
            }
        }
        return list;
    }

    /**
     * Keeps the "encoderName" key present exactly when "success" is true, so a cached failure is
     * never read back with an old name attached.
     */
    private void saveAudioEncodeResultForEncoding(AudioConstants audioQuality, AudioEncoderResult encodeResult) {
        SharedPreferences.Editor edit = preferences.edit();
        String prefKeyBase = getAudioPrefixForEncoding(audioQuality);

        edit.putBoolean((prefKeyBase + "success"), AudioEncoderResult.successOf(encodeResult));
        if (AudioEncoderResult.successOf(encodeResult)) {
            edit.putString((prefKeyBase + "encoderName"), AudioEncoderResult.encoderNameOf(encodeResult));
        }
        else {
            edit.remove(prefKeyBase + "encoderName");
        }

        edit.apply();
    }

    /**
     * Updates the per-rate entry and the global "supportedSamplingRates" list in one editor, so
     * both are applied together. For example, stored "44100|16000" plus a success at 8000 becomes
     * "44100|16000|8000", and a failure at 16000 turns it into "44100".
     */
    private void saveAudioRecordAndEncodeResult(AudioEncoderResult output) {
        SharedPreferences.Editor edit = preferences.edit();
        String prefKeyBase = getAudioPrefixForRecording(AudioEncoderResult.samplingRateOf(output));
        List<Integer> samplingRates = samplingRatesStrToList(preferences.getString("supportedSamplingRates", ""));

        edit.putBoolean((prefKeyBase + "success"), AudioEncoderResult.successOf(output));
        if (AudioEncoderResult.successOf(output)) {
            edit.putString((prefKeyBase + "encoderName"), AudioEncoderResult.encoderNameOf(output));
            // The check avoids a duplicate when a rate is saved as successful a second time.
            if (!samplingRates.contains(AudioEncoderResult.samplingRateOf(output))) {
                samplingRates.add(AudioEncoderResult.samplingRateOf(output));
            }
        }
        else {
            edit.remove(prefKeyBase + "encoderName");
            // The cast selects List.remove(Object), which removes by value. Passing a plain int
            // would call remove(int) and remove by index instead.
            samplingRates.remove((Integer)AudioEncoderResult.samplingRateOf(output));
        }
        // Descending order puts the highest supported rate first in the stored string.
        Collections.sort(samplingRates, Collections.reverseOrder());
        edit.putString("supportedSamplingRates", listIntegerToString(samplingRates));

        edit.apply();
    }

    /**
     * Sets a permanent flag. Only the constructor's full reset clears it, so the encoder stays
     * skipped at this size and format until then.
     */
    private void saveVideoCodecUnusable(VideoEncoderInfo encoder, VideoQuality videoQuality) {
        String key = getUsableVideoCodecKey(VideoEncoderInfo.nameOf(encoder),
                videoQuality.getResolutionX(), videoQuality.getResolutionY(),
                VideoEncoderInfo.colorFormatOf(encoder));
        Log2.rootTree.d("Marking as unusable: %s", key);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(key, true);
        edit.apply();
    }

    /**
     * On a later cache hit, the stored color format and surface flag rebuild the VideoEncoderInfo
     * without touching MediaCodec. On failure those keys are removed, so only "success" remains.
     */
    private void saveVideoResultForEncoding(VideoQuality videoQuality, VideoEncoderResult encode) {
        SharedPreferences.Editor edit = preferences.edit();
        String prefKeyBase = getVideoPrefixForEncoding(videoQuality);

        edit.putBoolean((prefKeyBase + "success"), VideoEncoderResult.isSuccessOf(encode));
        if (VideoEncoderResult.isSuccessOf(encode)) {
            edit.putString((prefKeyBase + "encoderName"), encode.getName());
            edit.putInt(prefKeyBase + "colorFormat", encode.getColorFormat());
            edit.putBoolean(prefKeyBase + "supportsSurface", encode.isSupportsSurface());
        }
        else {
            edit.remove(prefKeyBase + "encoderName");
            edit.remove(prefKeyBase + "colorFormat");
            edit.remove(prefKeyBase + "supportsSurface");
        }

        edit.apply();
        Log2.rootTree.d("+++ Saved video encoding prefs at %1$s, success %2$s", prefKeyBase, VideoEncoderResult.isSuccessOf(encode));
    }

    /**
     * On success only the tested orientation is written. On failure both orientations are marked
     * failed, so a later probe of the rotated size returns the cached failure without testing.
     */
    private void saveVideoResultForHLS(VideoEncoderResult encodeResult) {
        SharedPreferences.Editor edit = preferences.edit();
        String prefKeyBase = getVideoPrefixForHls(VideoEncoderResult.widthOf(encodeResult), VideoEncoderResult.heightOf(encodeResult));

        if (VideoEncoderResult.isSuccessOf(encodeResult)) {
            edit.putBoolean(prefKeyBase + "success", true);
            edit.putString(prefKeyBase + "encoderName", encodeResult.getName());
            edit.putInt(prefKeyBase + "colorFormat", encodeResult.getColorFormat());
            edit.putBoolean(prefKeyBase + "supportsSurface", encodeResult.isSupportsSurface());
            edit.putString(prefKeyBase + "sps", VideoEncoderResult.spsOf(encodeResult));
            edit.putString(prefKeyBase + "pps", VideoEncoderResult.ppsOf(encodeResult));
        }
        else {
            edit.putBoolean(prefKeyBase + "success", false);
            edit.remove(prefKeyBase + "encoderName");
            edit.remove(prefKeyBase + "colorFormat");
            edit.remove(prefKeyBase + "supportsSurface");
            edit.remove(prefKeyBase + "sps");
            edit.remove(prefKeyBase + "pps");

            // also for swapped width & height
            prefKeyBase = getVideoPrefixForHls(VideoEncoderResult.heightOf(encodeResult), VideoEncoderResult.widthOf(encodeResult));

            edit.putBoolean(prefKeyBase + "success", false);
            edit.remove(prefKeyBase + "encoderName");
            edit.remove(prefKeyBase + "colorFormat");
            edit.remove(prefKeyBase + "supportsSurface");
            edit.remove(prefKeyBase + "sps");
            edit.remove(prefKeyBase + "pps");
        }

        // The list is read from the preferences as they were before this editor, because its edits
        // are not yet applied. Point.equals compares x and y, so contains and remove match by
        // value.
        List<Point> sizes = getSupportedResolutions();
        Point sizeToFind;
        // The list always stores the landscape form. For example, a success at 720x1280 adds
        // 1280x720, and a failure at either orientation removes 1280x720. Square sizes go through
        // the else branch unchanged.
        if (VideoEncoderResult.widthOf(encodeResult) > VideoEncoderResult.heightOf(encodeResult)) {
            sizeToFind = new Point(VideoEncoderResult.widthOf(encodeResult), VideoEncoderResult.heightOf(encodeResult));
        } else {
            sizeToFind = new Point(VideoEncoderResult.heightOf(encodeResult), VideoEncoderResult.widthOf(encodeResult)); // swapped
        }
        if (VideoEncoderResult.isSuccessOf(encodeResult)) {
            if (!sizes.contains(sizeToFind)) {
                sizes.add(sizeToFind);
            }
        }
        else {
            sizes.remove(sizeToFind);
        }

        // The order is whatever CameraUtils.CameraSizeComparator defines. The whole list is
        // rewritten on every save.
        Collections.sort(sizes, new CameraUtils.CameraSizeComparator());
        edit.putString("supportedResolutions", listSizeToString(sizes));
        edit.apply();
        Log2.rootTree.d("+++ Saved video prefs at %1$s, success %2$s", getVideoPrefixForHls(VideoEncoderResult.widthOf(encodeResult), VideoEncoderResult.heightOf(encodeResult)), VideoEncoderResult.isSuccessOf(encodeResult));
    }

    /** 
     * gets SPS and PPS with 2s timeout
     * @param checkFrameRate if true, the test image is fed to the codec until the timeout and the frame rate is checked
     * @return SPS and PPS Base64 encoded or null if not found
     */
    private String[] searchSPSandPPS(MediaCodec codec, byte[] testImage, boolean checkFrameRate) {
        // Uses the buffer-array API. The input array is fetched once, but the output array must be
        // fetched again on INFO_OUTPUT_BUFFERS_CHANGED, because output indices refer to the
        // current array.
        final ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();
        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        final long start = timestampUs();
        long presentationTimeUs = 0;
        byte[] b64SPS = null, b64PPS = null;
        int frameCount = 0;

        // Runs for at most 2 s of wall time. Without checkFrameRate it stops as soon as both
        // parameter sets are known. With checkFrameRate it keeps feeding frames for the whole
        // window, or until output presentation time passes 2 s, so that it can count frames.
        while(timestampUs() - start < 2_000_000 && (b64SPS == null || b64PPS == null || checkFrameRate)){

            // A timeout of 0 makes the input dequeue non-blocking. When no input buffer is free,
            // the iteration only drains output.
            int inputBufferIndex = codec.dequeueInputBuffer(0);
            if (inputBufferIndex >= 0) {
                final ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                check(inputBuffer.capacity() >= testImage.length, "The input buffer is not big enough.");
                inputBuffer.clear();
                inputBuffer.put(testImage, 0, testImage.length);
                // The step is 50 ms per frame, matching 20 fps, so the first frame has
                // presentation time 50000.
                presentationTimeUs += 50_000; // 50ms per frame
                codec.queueInputBuffer(inputBufferIndex, 0, testImage.length, presentationTimeUs, 0);
            }

            // Waits up to 50 ms for output, which also paces the loop when the encoder is idle.
            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 50_000);
            // Here the parameter sets arrive as csd-0 and csd-1 of the new output format. Four
            // bytes are skipped in each because they are taken to be the start code.
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = codec.getOutputFormat();
                ByteBuffer sps = newFormat.getByteBuffer("csd-0");
                ByteBuffer pps = newFormat.getByteBuffer("csd-1");
                if (sps != null && pps != null) {
                    // skip the 0 0 0 1 start code
                    b64SPS = new byte[sps.capacity() - 4];
                    sps.position(4);
                    sps.get(b64SPS, 0, b64SPS.length);
                    b64PPS = new byte[pps.capacity() - 4];
                    pps.position(4);
                    pps.get(b64PPS, 0, b64PPS.length);
                    Log2.rootTree.d("SPS: %1$s, PPS: %2$s", ByteArrayUtil.printByteArray(b64SPS), ByteArrayUtil.printByteArray(b64PPS));
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.getOutputBuffers();
            } else if (outputBufferIndex >= 0) { // got output buffer
                // Otherwise, small output packets are parsed as a codec-config packet while either
                // parameter set is still missing. Packets of 128 bytes or more are taken to be
                // frames and are not parsed.
                if (bufferInfo.size < 128 && (b64SPS == null || b64PPS == null)) { // looking for SPS and PPS and use it if possible
                    final byte[] outData = new byte[bufferInfo.size];
                    ByteBuffer outBuff = outputBuffers[outputBufferIndex];
                    outBuff.get(outData, 0, bufferInfo.size);
                    Log2.rootTree.d("Loading SPS and PPS from packet: %s", ByteArrayUtil.printByteArray(outData));
                    // Parsing happens only when the packet opens with a four-byte 0 0 0 1 start
                    // code. Otherwise the packet only counts toward the frame rate.
                    if (outData.length > 0 && outData[0] == 0 && outData[1] == 0 && outData[2] == 0 && outData[3] == 1) {
                        // packet starts with 0 0 0 1 -> SPS and PPS can be used in HLS
                        int start1 = 4;
                        // each NAL unit runs until the next 0 0 0 1 start code or the end of the packet
                        for (int start2 = 4; start2 < outData.length; start2 = start1) {
                            // Worked example: a 22-byte packet holding a start code, a 10-byte
                            // SPS, a start code and a 4-byte PPS. The scan stops at 14, giving SPS
                            // = bytes 4..13. start1 then becomes 18, the scan reaches the end,
                            // start2 = 22, and PPS = bytes 18..21.
                            while (start2 + 3 < outData.length
                                    && !(outData[start2] == 0 && outData[start2 + 1] == 0 && outData[start2 + 2] == 0 && outData[start2 + 3] == 1)) {
                                start2++;
                            }
                            // No further start code was found, so the current unit runs to the end
                            // of the packet.
                            if (start2 + 3 >= outData.length) {
                                start2 = outData.length;
                            }

                            // The NAL unit type is the low five bits of the unit's first byte, and
                            // type 7 is an SPS. Any other type is stored as the PPS, so a later
                            // unit in the same packet replaces an earlier one.
                            if ((outData[start1] & 0x1f) == 7) {
                                // SPS NAL unit
                                b64SPS = new byte[start2 - start1];
                                System.arraycopy(outData, start1, b64SPS, 0, b64SPS.length);

                            } else {
                                // PPS NAL unit
                                b64PPS = new byte[start2 - start1];
                                System.arraycopy(outData, start1, b64PPS, 0, b64PPS.length);
                            }
                            // Jumps past the four start-code bytes. When start2 was the packet
                            // end, this pushes start1 past the end, and the loop condition ends
                            // the scan.
                            start1 = start2 + 4;
                        }
                    }
                    if (b64SPS != null && b64PPS != null) {
                        Log2.rootTree.d("Loaded from packet SPS: %1$s, PPS: %2$s", ByteArrayUtil.printByteArray(b64SPS), ByteArrayUtil.printByteArray(b64PPS));
                    }
                }
                // Only buffers over 20 bytes count as encoded frames, so small config packets do
                // not inflate the measured rate.
                if (bufferInfo.size > 20) {
                    frameCount++;
                }
                // Returns the buffer to the codec without rendering. Without this the encoder runs
                // out of output buffers and stalls.
                codec.releaseOutputBuffer(outputBufferIndex, false);
            }

            // Output presentation time passes 2,000,000 µs after 40 frames at 50 ms each. The loop
            // then ends even if wall time remains.
            if (bufferInfo.presentationTimeUs > 2_000_000) {
                break;
            }
        }

        if (b64PPS != null && b64SPS != null) {
            // Frames per second over the elapsed microseconds. For example, 30 counted frames in
            // 2,000,000 µs give 30 * 1000000 / 2000000 = 15 fps, which passes the minimum of 8.
            int frameRate = frameCount * 1000_000 / (int)(timestampUs() - start);
            if(checkFrameRate) {
                if (frameRate < 8) {
                    String message = ("Codec too slow, makes only " + frameRate + " fps, required 8");
                    Log2.rootTree.e(message);
                    return null;
                }
                Log2.rootTree.d("Measured frame rate: %1$d, min frame rate: %2$d", frameRate, 8);
            }
            // NO_WRAP keeps each Base64 string on a single line, which is how it is stored in the
            // preferences.
            return new String[]{
                    Base64.encodeToString(b64SPS, 0, b64SPS.length, Base64.NO_WRAP),
                    Base64.encodeToString(b64PPS, 0, b64PPS.length, Base64.NO_WRAP),
            };
        }
        Log2.rootTree.e("Could not determine the SPS & PPS");
        return null;
    }

    /** current time in microseconds */
    private long timestampUs(){
        // System.nanoTime is monotonic, so wall-clock changes during a probe do not distort the 2
        // s window or the frame-rate measurement.
        return System.nanoTime() / 1000;
    }

    /** Finds an encoder usable for the audio quality; the result is cached in preferences. */
    public synchronized AudioEncoderResult debugAudioEncodersForEncoding(AudioConstants audioQuality) {
        // A stored "success" key, true or false, is a cache hit, so a failure is not retested
        // until the constructor resets the file. On a miss, candidates are tried in order, and the
        // first that configures and starts is saved and returned. The encoder is stopped and
        // released in finally even on success, because the result keeps only its name.
        String prefKeyBase = getAudioPrefixForEncoding(audioQuality);

        if (preferences.contains(prefKeyBase + "success")) {
            boolean success = preferences.getBoolean(prefKeyBase + "success", false);
            if (success) {
                String encoderName = preferences.getString(prefKeyBase + "encoderName", null);
                AudioEncoderResult result = new AudioEncoderResult(audioQuality.getSamplingRate(), encoderName);
                Log2.rootTree.d("Found saved success for sampling rate %d", audioQuality.getSamplingRate());
                return result;
            }
            else {
                return new AudioEncoderResult(audioQuality.getSamplingRate(), null);
            }
        }

        Log2.rootTree.d("Testing the phone for sampling rate %d", audioQuality.getSamplingRate());
        final MediaFormat audioMediaFormat = getAudioMediaFormatForQuality(audioQuality);
        // May return the list cached in sAudioEncoders when the platform's recommendation is
        // already first.
        final String[] codecs = findAudioEncoders(AUDIO_MIME_TYPE, audioMediaFormat);
        for (String codecName : codecs) {
            Log2.rootTree.d("Possible encoders: %s", codecName);
        }

        int index = 1;
        for (String codec : codecs) {
            Log2.rootTree.d("Test audio %1$d/%2$d: codec: %3$s, audioQuality: %4$s", index++, codecs.length, codec, audioQuality.toString());
            MediaCodec encoder = null;
            try {
                encoder = MediaCodec.createByCodecName(codec);
                encoder.configure(audioMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                AudioEncoderResult result = new AudioEncoderResult(audioQuality.getSamplingRate(), codec);
                saveAudioEncodeResultForEncoding(audioQuality, result);
                Log2.rootTree.d("Codec is usable: %s", codec);
                return result;
            } catch (Exception e) {
                Log2.rootTree.e("Codec cannot be used: %s", e.getMessage());
            } finally {
                // stop() is wrapped separately because it can throw when configure or start
                // failed. release() must still run to free the codec.
                if (encoder != null) {
                    try {
                        encoder.stop();
                    } catch (Exception e) {
                        // ignore
                    }
                    try {
                        encoder.release();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }

        Log2.rootTree.e("No usable codec were found for audioQuality %s", audioQuality.toString());
        AudioEncoderResult resultFailure = new AudioEncoderResult(audioQuality.getSamplingRate(), null);
        saveAudioEncodeResultForEncoding(audioQuality, resultFailure);
        return resultFailure;
    }

    /** Finds an AudioRecord and encoder usable for the sampling rate; the result is cached in preferences. */
    public synchronized AudioEncoderResult debugAudioRecordAndEncoders(int samplingRate) {
        // Same caching rule as debugAudioEncodersForEncoding, under the "b-" prefix and keyed by
        // rate only. Each attempt also opens an AudioRecord at the rate, so success means both
        // microphone capture and encoding can be set up.
        String prefKeyBase = getAudioPrefixForRecording(samplingRate);

        if (preferences.contains(prefKeyBase + "success")) {
            boolean success = preferences.getBoolean(prefKeyBase + "success", false);
            if (success) {
                String encoderName = preferences.getString(prefKeyBase + "encoderName", null);
                AudioEncoderResult result = new AudioEncoderResult(samplingRate, encoderName);
                Log2.rootTree.d("Found saved codec for sampling rate %s", result.toString());
                return result;
            }
            else {
                return new AudioEncoderResult(samplingRate, null);
            }
        }

        Log2.rootTree.d("Testing the phone for sampling rate %d", samplingRate);
        AudioConstants audioQuality = new AudioConstants(samplingRate);

        // getMinBufferSize returns a negative error code when the rate, channel or encoding is not
        // supported. Doubling keeps such a value at or below 0, which the check below catches. A
        // valid size is doubled.
        final int audioBufferSize = 2 * AudioRecord.getMinBufferSize(samplingRate, audioQuality.getChannelsAudioFormat(),
                AudioConstants.getEncodingDepthAudioFormat());
        if (audioBufferSize <= 0) {
            // the sampling rate is not supported by AudioRecord
            Log2.rootTree.d("AudioRecord not supports sampling rate %d", samplingRate);
            AudioEncoderResult failureResult = new AudioEncoderResult(samplingRate, null);
            saveAudioRecordAndEncodeResult(failureResult);
            return failureResult;
        }
        final MediaFormat audioMediaFormat = MediaCodecTester.getAudioMediaFormatForQuality(audioQuality);
        final String[] codecs = findAudioEncoders(AUDIO_MIME_TYPE, audioMediaFormat);
        for (String codec : codecs) {
            Log2.rootTree.d("Possible encoders: %s", codec);
        }

        // The copy is rotated instead of codecs, because codecs may be the cached sAudioEncoders
        // array itself, and rotating it during the for-each would make the loop skip or repeat
        // entries.
        final String[] codecsBackup = new String[codecs.length]; // to sAudioEncoders
        System.arraycopy(codecs, 0, codecsBackup, 0, codecs.length);

        int index = 1;
        for (String codec : codecs) {
            Log2.rootTree.d("Test audio %1$d/%2$d: sampling rate: %3$d, codec: %4$s", index++, codecs.length, samplingRate, codec);

            AudioRecord audioRecord = null;
            MediaCodec encoder = null;
            try {
                // A failing AudioRecord constructor lands in the same catch as an encoder failure,
                // so the next encoder is tried with a fresh AudioRecord.
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, samplingRate,
                        audioQuality.getChannelsAudioFormat(), AudioConstants.getEncodingDepthAudioFormat(), audioBufferSize);

                encoder = MediaCodec.createByCodecName(codec);
                encoder.configure(audioMediaFormat, null, null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                AudioEncoderResult result = new AudioEncoderResult(samplingRate, codec);
                saveAudioRecordAndEncodeResult(result);
                Log2.rootTree.d("Codec is usable: %s", codec);
                // Worked example: for codecs [A,B,C], A fails and the copy becomes [B,C,A]; B then
                // works, so sAudioEncoders becomes [B,C,A] with the working encoder first.
                sAudioEncoders = codecsBackup;
                return result;
            } catch (Exception e) {
                Log2.rootTree.e("Codec cannot be used: %s", e.getMessage());
            } finally {
                if (audioRecord != null) {
                    audioRecord.release();
                }
                if (encoder != null) {
                    try {
                        encoder.stop();
                    } catch (Exception e) {
                        // ignore
                    }
                    try {
                        encoder.release();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            // Runs only after a failure, because success returns earlier. This keeps the next
            // candidate at index 0 of the copy.
            putFirstToEnd(codecsBackup);
        }

        Log2.rootTree.e("No usable codec were found for sampling rate %d", samplingRate);
        AudioEncoderResult resultFailure = new AudioEncoderResult(samplingRate, null);
        saveAudioRecordAndEncodeResult(resultFailure);
        return resultFailure;
    }

    /**
     * Finds an encoder usable for the video quality; the result is cached in preferences.
     */
    public VideoEncoderResult debugVideoEncodersForEncoding(VideoQuality videoQuality) {
        // Cached under the "c-" prefix. A cache hit rebuilds the encoder info from the stored
        // name, color format and surface flag, falling back to "", 0 and true for missing keys.
        // Candidates are only created and configured, never started. Blacklisted ones are skipped,
        // and any Throwable blacklists that encoder at this size and color format.
        String prefKeyBase = getVideoPrefixForEncoding(videoQuality);

        if (preferences.contains(prefKeyBase + "success")) {
            boolean success = preferences.getBoolean(prefKeyBase + "success", false);
            if (success) {
                String encoderName = preferences.getString(prefKeyBase + "encoderName", "");
                int colorFormat = preferences.getInt(prefKeyBase + "colorFormat", 0);
                boolean supportsSurface = preferences.getBoolean(prefKeyBase + "supportsSurface", true);
                VideoEncoderInfo encoder = new VideoEncoderInfo(encoderName, colorFormat, supportsSurface);
                VideoEncoderResult result = new VideoEncoderResult(videoQuality.getResolutionX(), videoQuality.getResolutionY(), encoder, null, null);
                Log2.rootTree.d("Found saved encoder for %s", result.toString());
                return result;
            }
            else {
                return new VideoEncoderResult(videoQuality.getResolutionX(), videoQuality.getResolutionY(), false);
            }
        }

        Log2.rootTree.d("Testing the encoder for video quality %s", videoQuality.toString());
        final MediaFormat videoMediaFormat = getVideoMediaFormatForQuality(videoQuality);
        final VideoEncoderInfo[] videoEncoders = findVideoEncoders(VIDEO_MIME_TYPE, videoMediaFormat);
        for (VideoEncoderInfo encoder : videoEncoders) {
            Log2.rootTree.d("Possible encoders " + VideoEncoderInfo.nameOf(encoder) + ": " + encoder.getColorFormatName());
        }

        MediaCodec encoder;
        int index = 1;
        encoder = null;
        for (VideoEncoderInfo videoEncoder : videoEncoders) {
            Log2.rootTree.d(">> Test " + index++ + "/" + videoEncoders.length
                    + ": width: " + videoQuality.getResolutionX()
                    + ", height: " + videoQuality.getResolutionY()
                    + ", codec: " + videoEncoder.toString());

            // skip blacklisted codecs
            if (isVideoCodecUnusable(videoEncoder, videoQuality)) {
                Log2.rootTree.d("Skipping encoder %s marked as unusable", videoEncoder.toString());
                continue;
            }

            try {
                encoder = MediaCodec.createByCodecName(VideoEncoderInfo.nameOf(videoEncoder));
                // The same format object is reused for every candidate. Its color format is
                // overwritten before each configure, so no earlier value leaks through.
                videoMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, VideoEncoderInfo.colorFormatOf(videoEncoder));
                encoder.configure(videoMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                // encoder is OK
                Log2.rootTree.d("Video encoder OK test with codec %s", VideoEncoderInfo.nameOf(videoEncoder));
                VideoEncoderResult result = new VideoEncoderResult(videoQuality.getResolutionX(), videoQuality.getResolutionY(), videoEncoder, null, null);
                saveVideoResultForEncoding(videoQuality, result);
                return result;
            } catch (Throwable t) {
                Log2.rootTree.e("Failed to start encoder with video codec " + VideoEncoderInfo.nameOf(videoEncoder) + ", error: " + t.getMessage());
                // Uses the same blacklist key as debugVideoEncodersForHLS, so this failure also
                // skips the encoder in the HLS probe at this size.
                saveVideoCodecUnusable(videoEncoder, videoQuality);
            } finally {
                if (encoder != null) {
                    try {
                        encoder.release();
                    } catch (Throwable t) {
                        // ignore
                    }

                    // Clearing the variable matters because it lives outside the loop. If
                    // createByCodecName throws in the next iteration, this finally would otherwise
                    // release the already released codec again.
                    encoder = null;
                }
            }
        }

        // A failure is stored as well, so later calls with this quality return the failure from
        // the cache.
        VideoEncoderResult result = new VideoEncoderResult(videoQuality.getResolutionX(), videoQuality.getResolutionY(), false);
        saveVideoResultForEncoding(videoQuality, result);
        return result;
    }

    /** Finds an encoder usable for HLS at the resolution together with its SPS and PPS; the result is cached in preferences. */
    public VideoEncoderResult debugVideoEncodersForHLS(int width, int height, boolean checkFrameRate) {
        // Cached under the "a-" prefix, including the Base64 SPS and PPS, which a cache hit
        // returns without starting any codec. On a miss, each candidate is started and run through
        // searchSPSandPPS. The first that yields both parameter sets, and passes the frame-rate
        // check when requested, is saved along with the landscape size in "supportedResolutions".
        String prefKeyBase = getVideoPrefixForHls(width, height);

        if (preferences.contains(prefKeyBase + "success")) {
            boolean success = preferences.getBoolean(prefKeyBase + "success", false);
            if (success) {
                String encoderName = preferences.getString(prefKeyBase + "encoderName", "");
                int colorFormat = preferences.getInt(prefKeyBase + "colorFormat", 0);
                boolean supportsSurface = preferences.getBoolean(prefKeyBase + "supportsSurface", true);
                String sps = preferences.getString(prefKeyBase + "sps", "");
                String pps = preferences.getString(prefKeyBase + "pps", "");
                VideoEncoderInfo encoder = new VideoEncoderInfo(encoderName, colorFormat, supportsSurface);
                VideoEncoderResult result = new VideoEncoderResult(width, height, encoder, sps, pps);
                Log2.rootTree.d("Found saved encoder for %s", result.toString());
                return result;
            }
            else {
                return new VideoEncoderResult(width, height, false);
            }
        }

        Log2.rootTree.d((">> Testing the phone for resolution " + width + "x" + height));
        // The probe always uses 20 fps, 1 s key frames and 0.1 bits per pixel, whatever quality
        // the caller records with later.
        final VideoQuality videoQuality = new VideoQuality(width, height,
                TEST_CODEC_FRAME_RATE, TEST_CODEC_KEY_FRAME_INTERVAL, TEST_CODEC_BITS_PER_PIXEL);
        final MediaFormat videoMediaFormat = getVideoMediaFormatForQuality(videoQuality);
        final VideoEncoderInfo[] encoders = findVideoEncoders(VIDEO_MIME_TYPE, videoMediaFormat);
        for (VideoEncoderInfo encoder : encoders) {
            Log2.rootTree.d("Possible encoders " + VideoEncoderInfo.nameOf(encoder) + ": " + encoder.getColorFormatName());
        }

        // Clones are rotated instead of encoders, because encoders may be sVideoEncoders itself
        // and is being iterated.
        VideoEncoderInfo[] encodersBackup = new VideoEncoderInfo[encoders.length];
        for (int i = 0; i < encoders.length; i++) {
            encodersBackup[i] = encoders[i].clone();
        }

        // One frame buffer is built per call and reused for every candidate.
        byte[] testImage = createTestImage(width, height);

        int index = 1;
        for (VideoEncoderInfo videoEncoder : encoders) {
            Log2.rootTree.d(">> Test " + index++ + "/" + encoders.length
                    + ": width: " + width
                    + ", height: " + height
                    + ", codec: " + videoEncoder.toString());

            // skip blacklisted codecs
            if(isVideoCodecUnusable(videoEncoder, videoQuality)) {
                Log2.rootTree.d("Skipping encoder %s marked as unusable", videoEncoder.toString());
                // Skipped candidates rotate the backup too, so its first entry stays aligned with
                // the next candidate tried.
                putFirstToEnd(encodersBackup);
                continue;
            }

            MediaCodec encoder = null;
            try {
                encoder = MediaCodec.createByCodecName(VideoEncoderInfo.nameOf(videoEncoder));
                // A fresh format per candidate keeps each configure independent of earlier
                // attempts.
                final MediaFormat codecMediaFormat = getVideoMediaFormatForQuality(videoQuality);
                codecMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, VideoEncoderInfo.colorFormatOf(videoEncoder));
                encoder.configure(codecMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                // When searchSPSandPPS returns null, indexing it throws. The catch below then logs
                // the encoder as unusable and blacklists it, just as for a configure or start
                // failure.
                String[] b64SPSB64PPS = searchSPSandPPS(encoder, testImage, checkFrameRate);
                String spsB64 = b64SPSB64PPS[0];
                String ppsB64 = b64SPSB64PPS[1];

                VideoEncoderResult result = new VideoEncoderResult(width, height, videoEncoder, spsB64, ppsB64);
                saveVideoResultForHLS(result);
                Log2.rootTree.d("Encoder is usable: %s", result.toString());
                // Installs the rotated clones, so the working encoder is first the next time
                // findVideoEncoders21 decides to reuse the cache.
                sVideoEncoders = encodersBackup;
                return result;
            } catch (Exception e) {
                Log2.rootTree.e("Encoder cannot be used: %s", e.getMessage());
                // Any Exception blacklists this encoder and color format at the size, for both
                // video probes.
                saveVideoCodecUnusable(videoEncoder, videoQuality);
            } finally {
                if (encoder != null) {
                    try {
                        encoder.stop();
                    } catch (Exception e) {
                        // ignore
                    }
                    try {
                        encoder.release();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            putFirstToEnd(encodersBackup);
        }
        Log2.rootTree.e(("No usable encoder were found on the phone for resolution " + width + "x" + height));
        VideoEncoderResult result = new VideoEncoderResult(width, height, false);
        saveVideoResultForHLS(result);
        return result;
    }

    /**
     * returns audio encoders for the mime type, the recommended one first, then hardware encoders
     */
    public synchronized String[] findAudioEncoders(String mimeType, MediaFormat mediaFormat) {
        // Always delegates to the MediaCodecList-instance variant. The instance lock is held while
        // sAudioEncoders is read and rebuilt.
        return findAudioEncoders21(mimeType, mediaFormat);
    }

    /**
     * Returns video encoders for the mime type, the recommended one first, then hardware encoders
     */
    public synchronized VideoEncoderInfo[] findVideoEncoders(String mimeType, MediaFormat mediaFormat) {
        // Always delegates to the MediaCodecList-instance variant while holding the instance lock.
        // debugVideoEncodersForHLS, which is not synchronized, replaces sVideoEncoders outside
        // this lock.
        return findVideoEncoders21(mimeType, mediaFormat);
    }

    public static String formatColorName(int colorFormat) {
        return getColorFormatName(colorFormat);
    }

    /**
     * Returns the descending list written by saveAudioRecordAndEncodeResult, or an empty list
     * before any audio probe.
     */
    public List<Integer> getSupportedSamplingRates() {
        String str = preferences.getString("supportedSamplingRates", "");
        return samplingRatesStrToList(str);
    }

    public static boolean isPlanarFormat(int colorFormat) {
        return isPlanar(colorFormat);
    }

    public static boolean isSoftwareEncoder(String encoderName) {
        return isSoftwareCodec(encoderName);
    }

    /**
     * Tests codec availability for all sampling rates and resolutions and prepares the resolution list.
     */
    public void testAudioVideoSync(Context context, List<Point> sizesVideo, ProgressListener progressListener) {
        // A stored top-level "success" ends the call at once. Otherwise every hardware sampling
        // rate is probed, then each size in sizesVideo in landscape and portrait, with an intro
        // file generated per size. Every result lands in the per-key caches, so an interrupted run
        // that is restarted gets cache hits for finished steps and only retests the rest.
        final boolean success = preferences.getBoolean("success", false);
        if (success) {
            Log2.rootTree.d("Audio video config file is already done");
            return;
        }
        // Each size can take three steps (landscape probe, portrait probe, intro) and each rate
        // takes one. For example, 4 sizes and 5 rates give 17 steps.
        int maxProgress = sizesVideo.size() * 3 + AudioConstants.HW_SUPPORTED_SAMPLING_RATES.length;
        int doneProgress = 0;
        long timeStart = System.currentTimeMillis();
        Log2.rootTree.d("Will test audio sampling rates: %s", Arrays.toString(AudioConstants.HW_SUPPORTED_SAMPLING_RATES));
        for (int samplingRate : AudioConstants.HW_SUPPORTED_SAMPLING_RATES) {
            // Stops the audio loop on interrupt. The video loop still starts and breaks at its own
            // first check.
            if(checkThreadInterrupted()) break;
            try {
                AudioEncoderResult audioEncoder = debugAudioRecordAndEncoders(samplingRate);
                if (!AudioEncoderResult.successOf(audioEncoder)) {
                    Log2.rootTree.e("No valid AudioRecord or MediaCodec found for sampling rate %d", samplingRate);
                }
            }
            catch (Throwable e) {
                Log2.logThrowable(e);
            }

            if(progressListener != null) progressListener.onProgress(++doneProgress, maxProgress);
        }

        Log2.rootTree.d("Will test video resolutions: %s", CameraUtils.listPointToString(sizesVideo));
        // Only the first size whose landscape probe succeeds is checked for throughput. After that
        // size's later steps run, even if they throw, checkFrameRate is set false.
        boolean checkFrameRate = true;
        for (Point resolution : sizesVideo) {
            boolean ok;
            try {
                if(checkThreadInterrupted()) break;
                ok = VideoEncoderResult.isSuccessOf(debugVideoEncodersForHLS(resolution.x, resolution.y, checkFrameRate));
                if(progressListener != null) progressListener.onProgress(++doneProgress, maxProgress);
                // A failing landscape probe skips the portrait probe and the intro for this size,
                // and no progress is reported for those two steps.
                if (!ok) {
                    Log2.rootTree.e("No valid encoder found for resolution %1$dx%2$d", resolution.x, resolution.y);
                    continue;
                }
            }
            catch (Throwable e) {
                Log2.logThrowable(e);
                continue;
            }

            try {
                if(checkThreadInterrupted()) break; // OK, rotated resolution
                // The portrait orientation is probed without the frame-rate check. Its result is
                // only logged and does not stop the intro.
                ok = VideoEncoderResult.isSuccessOf(debugVideoEncodersForHLS(resolution.y, resolution.x, false));
                if(progressListener != null) progressListener.onProgress(++doneProgress, maxProgress);
                if (!ok) {
                    Log2.rootTree.e("No valid encoder found for resolution %1$dx%2$d", resolution.y, resolution.x);
                }

                if(checkThreadInterrupted()) break;
                // The intro is generated for the landscape size of each size that passed the
                // landscape probe.
                generateIntroTsFile(context, resolution.x, resolution.y); // generates the AAC + H264 file for intro
                if(progressListener != null) progressListener.onProgress(++doneProgress, maxProgress);

                checkFrameRate = false; // check frame rate for the first usable resolution only
            }
            catch (Throwable e) {
                checkFrameRate = false; // check frame rate for the first usable resolution only
                Log2.logThrowable(e);
            }
        }
        // The flag written next is false when the thread was interrupted, so a later call runs
        // again instead of returning early.
        Log2.rootTree.d("Generating audio video config file done in %.2f sec", (System.currentTimeMillis() - timeStart) / 1000.0f);

        // mark done
        preferences.edit()
                .putBoolean("success", !Thread.currentThread().isInterrupted())
                .apply();
    }

    /**
     * returns resolutions supported by MediaCodec.
     */
    public List<Point> getSupportedResolutions() {
        String str = preferences.getString("supportedResolutions", "");
        return resolutionsStrToPointList(str);
    }

    /**
     * Orders encoder names with hardware before software, and then "c2." names first. It is used
     * by both audio enumeration methods.
     */
    public static class AudioEncoderComparator implements Comparator<String> {

        @Override
        public int compare(String codec1, String codec2) {
            final boolean software1 = isSoftwareEncoder(codec1);
            final boolean software2 = isSoftwareEncoder(codec2);
            if (software1 != software2) {
                // Reached only when exactly one name is software. The result is 1 when codec1 is
                // the software one and -1 when codec2 is, so the software name sorts last.
                return software1 ? (software2 ? 0 : 1) : -1; // software is last
            }

            final boolean hal1 = codec1.startsWith("c2.");
            final boolean hal2 = codec2.startsWith("c2.");
            if (hal1 != hal2) {
                // Applies when both names are hardware or both are software, putting a "c2." name
                // ahead of one without that prefix.
                return hal1 ? -1 : 1; // c2 codecs are first
            }

            final boolean omx1 = codec1.startsWith("OMX.".toLowerCase());
            final boolean omx2 = codec2.startsWith("OMX.".toLowerCase());
            if (omx1 != omx2) {
                return omx1 ? 1 : -1; // OMX codecs are last
            }

            return 0;
        }
    }

    /**
     * Immutable result of an audio probe. success is derived from a non-null encoder name, so a
     * cache hit whose stored name is missing produces a failure result.
     */
    public static class AudioEncoderResult {
        private final int samplingRate;
        private final String encoderName;
        private final boolean success;

        public AudioEncoderResult(int samplingRate, String encoderName) {
            this.samplingRate = samplingRate;
            this.encoderName = encoderName;
            this.success = encoderName != null;
        }

        public static String encoderNameOf(AudioEncoderResult encodeResult) {
            return encodeResult.encoderName;
        }

        public static int samplingRateOf(AudioEncoderResult encodeResult) {
            return encodeResult.samplingRate;
        }

        public static boolean successOf(AudioEncoderResult encodeResult) {
            return encodeResult.success;
        }

        public String getEncoderName() {
            return encoderName;
        }

        public int getSamplingRate() {
            return samplingRate;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        public String toString() {
            // Example output: "sampling rate: 44100, codec: X" on success, "sampling rate: 44100,
            // success: false" on failure.
            if (success) {
                return new StringBuilder("sampling rate: ").append(samplingRate).append(", codec: ")
                        .append(encoderName)
                        .toString();
            } else {
                return ("sampling rate: " + samplingRate + ", success: false");
            }
        }
    }

    /**
     * Immutable description of one video encoder candidate. equals compares name and color format
     * only, and is used to drop duplicates during enumeration.
     */
    public static class VideoEncoderInfo implements Cloneable {
        private final int colorFormat;
        private final String name;
        private final boolean supportsSurface;

        public VideoEncoderInfo(String name, int colorFormat, boolean supportsSurface) {
            this.name = name;
            this.colorFormat = colorFormat;
            this.supportsSurface = supportsSurface;
        }

        public static int colorFormatOf(VideoEncoderInfo videoEncoder) {
            return videoEncoder.colorFormat;
        }

        public static String nameOf(VideoEncoderInfo videoEncoder) {
            return videoEncoder.name;
        }

        public static boolean supportsSurfaceOf(VideoEncoderInfo videoEncoder) {
            return videoEncoder.supportsSurface;
        }

        @Override
        public VideoEncoderInfo clone() {
            try {
                return (VideoEncoderInfo) super.clone();
            } catch (CloneNotSupportedException e) {
                // checkState(false) throws IllegalStateException, so the return below is not
                // reached. Since Cloneable is implemented, this branch is not expected to run.
                androidx.core.util.Preconditions.checkState(false, "unreachable");
                return null;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof VideoEncoderInfo)){
                return false;
            }
            VideoEncoderInfo objInfo = (VideoEncoderInfo)obj;
            // A null name never compares equal, so the failure instances of VideoEncoderResult do
            // not match each other.
            return name != null && name.equals(objInfo.name) && colorFormat == objInfo.colorFormat;
        }

        public int getColorFormat() {
            return colorFormat;
        }

        public String getColorFormatName(){
            return formatColorName(colorFormat);
        }

        public String getName() {
            return name;
        }

        public boolean isPlanar(){
            return isPlanarFormat(colorFormat);
        }

        public boolean isSupportsSurface() {
            return supportsSurface;
        }

        @Override
        public String toString() {
            StringBuilder str = new StringBuilder("codec: ")
                    .append(name)
                    .append(", colorFormat: ")
                    .append(getColorFormatName())
                    .append("(");
            return str.append(colorFormat).append(")").toString();
        }
    }

    /**
     * A video probe result that is also a VideoEncoderInfo, so it can be saved and passed on
     * wherever an encoder description is expected. The first constructor always yields success and
     * the second always yields failure.
     */
    public static class VideoEncoderResult extends VideoEncoderInfo {
        private final boolean success;
        private final String spsB64, ppsB64;
        private final int width, height;

        public VideoEncoderResult(int width, int height, VideoEncoderInfo videoEncoder, String spsB64, String ppsB64) {
            // Copies the three fields out of the given info instead of keeping a reference to it.
            super(nameOf(videoEncoder), colorFormatOf(videoEncoder), supportsSurfaceOf(videoEncoder));
            this.width = width;
            this.height = height;
            this.spsB64 = spsB64;
            this.ppsB64 = ppsB64;
            this.success = true;
        }

        /**
         * Failure form: null name, color format -1 and no surface support. A caller passing true
         * only triggers an error report; the result is still a failure.
         */
        public VideoEncoderResult(int width, int height, boolean success){
            super(null, -1, false);
            if(success) ErrorReporter.report("Wrong VideoEncoderResult initialization");
            this.width = width;
            this.height = height;
            this.spsB64 = null;
            this.ppsB64 = null;
            this.success = false;
        }

        public static int heightOf(VideoEncoderResult obj) {
            return obj.height;
        }

        public static String ppsOf(VideoEncoderResult obj) {
            return obj.ppsB64;
        }

        public static String spsOf(VideoEncoderResult obj) {
            return obj.spsB64;
        }

        public static boolean isSuccessOf(VideoEncoderResult obj) {
            return obj.success;
        }

        public static int widthOf(VideoEncoderResult obj) {
            return obj.width;
        }

        public String getB64PPS() {
            return ppsB64;
        }

        public String getB64SPS() {
            return spsB64;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        public String toString() {
            // Example output: "width: 1280, height: 720, success: true, codec: X, color: <name>
            // (<n>)", or "width: 1280, height: 720, success: false".
            if (success) {
                return new StringBuilder("width: ").append(width).append(", height: ").append(height)
                        .append(", success: true, codec: ").append(getName())
                        .append(", color: ").append(getColorFormatName()).append(" (").append(getColorFormat()).append(")").toString();
            } else {
                StringBuilder str = new StringBuilder("width: ").append(width).append(", height: ");
                return str.append(height).append(", success: false").toString();
            }
        }
    }

    /**
     * Lowercases both names first, so the prefix checks ignore case.
     */
    public static class VideoEncoderComparator implements Comparator<VideoEncoderInfo> {

        @Override
        public int compare(VideoEncoderInfo encoder1, VideoEncoderInfo encoder2) {
            final String codec1 = VideoEncoderInfo.nameOf(encoder1).toLowerCase();
            final String codec2 = VideoEncoderInfo.nameOf(encoder2).toLowerCase();
            final boolean software1 = isSoftwareEncoder(codec1);
            final boolean software2 = isSoftwareEncoder(codec2);
            // As in AudioEncoderComparator, it returns 1 when only encoder1 is software, so
            // software sorts last.
            if (software1 != software2) {
                return software1 ? (software2 ? 0 : 1) : -1; // software is last
            }

            final boolean hal1 = codec1.startsWith("c2.");
            final boolean hal2 = codec2.startsWith("c2.");
            if (hal1 != hal2) {
                return hal1 ? -1 : 1; // c2 codecs are first
            }

            final boolean omx1 = codec1.startsWith("OMX.".toLowerCase());
            final boolean omx2 = codec2.startsWith("OMX.".toLowerCase());
            if (omx1 != omx2) {
                return omx1 ? 1 : -1; // OMX codecs are last
            }

            final int planar1 = encoder1.isPlanar() ? 1 : 0;
            final int planar2 = encoder2.isPlanar() ? 1 : 0;
            // Tie-break on color format: -1 when only encoder1 is planar, 1 when only encoder2 is,
            // and 0 when both formats match.
            return planar2 - planar1; // planar is first
        }
    }

    /** Progress of testAudioVideoSync: done of total tests. */
    public interface ProgressListener {
        /**
         * Called on the testing thread after each finished step, with done increasing by one per
         * call.
         */
        void onProgress(int done, int total);
    }
}
