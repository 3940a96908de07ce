/*
 * Packs camera alarm data into compact strings and decodes them again. Each alarm value is stored
 * as one character: its index in CameraUtils.BASE_64_STRING is the base-sqrt(2) logarithm of the
 * value, and decoding raises sqrt(2) to that index, so precision is traded for size. A second,
 * exact encoding uses four hex digits per value. Image and video block strings begin with a
 * version character and carry the maximum alarm value and the block grid size as single characters
 * before the per-block data. The nested AlarmData classes hold one alarm's flags and fields and
 * turn them into JSON, maps or a delimited string through these encoders.
 */
package unnamed;

import android.graphics.Point;

import cz.renrotix.securitycamera.common.SCException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmDataCodec {

    private static final double SQRT2 = Math.sqrt(2);
    /**
     * Precomputed so each encode divides by ln(sqrt(2)) instead of recomputing it.
     */
    private static final double LNSQRT2 = Math.log(SQRT2);

    /**
     * @param alarmValue alarm value
     * @param blockValues block values data
     * @return alarm int array as RTDB string (multiple values per string)
     */
    public static String alarmValueDataToRtdb(int alarmValue, int[] blockValues) {
        // One character per block, so the result is as long as the input array.
        char[] result = new char[blockValues.length];
        for (int i=0; i<blockValues.length; i++) {
            // Zero and negative values are treated as 1, whose logarithm is 0, so they encode as
            // the first alphabet character instead of taking the log of a non-positive number.
            double v = blockValues[i]<=0 ? 1 : blockValues[i];
            // logarithm with base sqrt(2): log(v)/log(sqrt(2)) = log(v)/LNSQRT2
            int alarmRtdbInt = (int)(blockValues[i]>alarmValue ? Math.ceil(Math.log(v)/ LNSQRT2) : Math.floor(Math.log(v)/ LNSQRT2));
            // The exponent is rounded up for values above alarmValue and down for all others.
            // After decoding, a block over the threshold therefore reads at least its original
            // value, and any other block reads at most its original value. Example: 10 gives 6.64;
            // above the threshold that becomes index 7, decoding to round(11.31) = 11, otherwise
            // index 6, decoding to 8.
            result[i] = CameraUtils.BASE_64_STRING.charAt(alarmRtdbInt);
        }
        return new String(result);
    }

    public static String alarmValueDataToFirestore(int[] blockValues) {
        // Four hex characters per value, with no separators.
        char[] result = new char[blockValues.length*4];
        for (int i=0; i<blockValues.length; i++) {
            String hexValue = Integer.toHexString(blockValues[i]);
            // Prepending four zeros and then dropping as many leading characters as the hex string
            // is long pads it to four digits: 255 gives "ff", then "0000ff".substring(2) = "00ff".
            String pad = ("0000" + hexValue).substring(hexValue.length());
            result[i*4] = pad.charAt(0);
            result[i*4+1] = pad.charAt(1);
            result[i*4+2] = pad.charAt(2);
            result[i*4+3] = pad.charAt(3);
        }
        return new String(result);
    }

    /**
     * @param rtdbStr alarm value as RTDB char
     * @return alarm value as int
     */
    public static int alarmRtdbToValue(char rtdbStr) {
        // A character outside the alphabet gives index -1, which decodes to round(0.707) = 1.
        int x = CameraUtils.BASE_64_STRING.indexOf(rtdbStr);
        // Inverse of the log encoding: index 6 gives sqrt(2)^6 = 8, and index 7 gives 11.31, which
        // is rounded to 11.
        double v = Math.pow(SQRT2, x);
        return (int)Math.round(v);
    }

    /**
     * @param rtdbStr alarm value as RTDB string, first char used
     * @return alarm value as int, 1 if the string is empty
     */
    public static int alarmRtdbToValue(String rtdbStr) {
        if (rtdbStr.isEmpty()) {
            return 1;
        }
        return alarmRtdbToValue(rtdbStr.charAt(0));
    }

    /**
     * @param rtdbStr alarm int array as RTDB string (multiple values per string)
     * @return alarm int array as int array
     */
    public static int[] alarmRtdbToValueData(String rtdbStr) {
        // One decoded value per character; an empty string gives an empty array.
        int[] result = new int[rtdbStr.length()];
        for (int i = 0; i<rtdbStr.length(); i++) {
            result[i] = alarmRtdbToValue(rtdbStr.charAt(i));
        }
        return result;
    }

    public static int[] alarmValueFirestoreToData(String blockValuesStr) throws SCException, NumberFormatException {
        // The input must be a whole number of four-digit hex groups; an empty string yields an
        // empty array.
        if (blockValuesStr.length()%4==0) {
            int[] res = new int[blockValuesStr.length()/4];
            for (int i =0; i<res.length; i++) {
                // Each group is parsed as hex through the 0x prefix, so "00ff" gives 255; a
                // non-hex group throws NumberFormatException to the caller.
                res[i] = Integer.decode("0x"+blockValuesStr.substring(i*4, i*4+4));
            }
            return res;
        }
        // On a length mismatch the error is reported and null is returned, so callers must handle
        // null.
        ErrorReporter.report("block values length is not modulo 4");
        return null;
    }

    /**
     * @param alarmValue alarm value
     * @return alarm value as RTDB string
     */
    public static String alarmValueToRtdb(int alarmValue) {
        // logarithm with base sqrt(2): log(v)/log(sqrt(2)) = log(v)/LNSQRT2
        int alarmRtdbInt = (int) Math.round(Math.log(alarmValue)/ LNSQRT2);
        // Unlike the per-block encoder, this rounds to the nearest exponent: 10 gives 6.64,
        // rounded to 7, which decodes to 11.
        return String.valueOf(CameraUtils.BASE_64_STRING.charAt(alarmRtdbInt));
    }

    /**
     * @param smallImageSize block count formatted as widthxheight
     * @param imageMaxAlarmValue value of most changed block - stored right after the version char
     * @param blocksAlarmValues int array containing alarm values
     * @return internal encoded string
     */
    public static String alarmImageBlocksValuesToRtdb158Str(String smallImageSize, int imageMaxAlarmValue, int[] blocksAlarmValues) {
        // Layout is version char, max value char, width char, height char, then one char per
        // block, so size "8x6" with 48 blocks gives a 52-character string.
        StringBuilder res = new StringBuilder();

        // version
        res.append(CameraUtils.BASE_64_STRING.charAt(0));

        // image max alarm value
        res.append(AlarmDataCodec.alarmValueToRtdb(imageMaxAlarmValue));

        // block count chars at pos 2 and 3
        String[] ss = smallImageSize.split("x");
        // Width and height are each stored as a single alphabet index, so each must be below the
        // alphabet length, and the size string must have the form widthxheight.
        res.append(CameraUtils.BASE_64_STRING.charAt(Integer.parseInt(ss[0])));
        res.append(CameraUtils.BASE_64_STRING.charAt(Integer.parseInt(ss[1])));

        // pixel blocks alarm values from pos 4
        res.append(AlarmDataCodec.alarmValueDataToRtdb(imageMaxAlarmValue, blocksAlarmValues));

        return res.toString();
    }

    /**
     * @param internalEncodedStr internal string including relevant data
     * @return parsed data or null if the string is empty or of unknown version
     */
    public static ImageBlockData parseImageBlocksValuesRtdb158Str(String internalEncodedStr) {
        if (internalEncodedStr!=null && !internalEncodedStr.isEmpty()) {
            // The version is the alphabet index of the first character.
            int version = CameraUtils.BASE_64_STRING.indexOf(internalEncodedStr.charAt(0));
            if (version == 0) { // only version 0 so far
                return parseImageBlocksValuesRtdb158Version1(internalEncodedStr);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public static ImageBlockData parseImageBlocksValuesRtdb158Version1(String internalEncodedStr) {
        // Fixed positions mirror alarmImageBlocksValuesToRtdb158Str; a string shorter than four
        // characters throws StringIndexOutOfBoundsException.
        int imageMaxAlarmValue = alarmRtdbToValue(internalEncodedStr.charAt(1));
        int smallImgXSize = CameraUtils.BASE_64_STRING.indexOf(internalEncodedStr.charAt(2));
        int smallImgYSize = CameraUtils.BASE_64_STRING.indexOf(internalEncodedStr.charAt(3));

        int[] blocksAlarmValues= alarmRtdbToValueData(internalEncodedStr.substring(4));
        return new ImageBlockData(smallImgXSize, smallImgYSize, imageMaxAlarmValue, blocksAlarmValues);
    }

    /**
     * @param rtdbStr alarm int data as RTDB string
     * @return data or null if RTDB string is empty or of unknown version
     */
    public static List<VideoBlockData> parseVideoBlocksValuesRtdbStr(String rtdbStr) {
        if (rtdbStr!=null && !rtdbStr.isEmpty()) {
            int version = CameraUtils.BASE_64_STRING.indexOf(rtdbStr.charAt(0));
            if (version == 0) { // only version 0 so far
                return parseVideoBlocksValuesRtdbVersion1(rtdbStr);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * After the version character, a header made of max value, width and height characters starts
     * the data and also follows each ':'. Every entry is then a three-character time difference
     * followed by width*height block characters, read until the string ends.
     */
    public static List<VideoBlockData> parseVideoBlocksValuesRtdbVersion1(String rtdbStr) {
        List<VideoBlockData> res = new ArrayList<>();
        int maxAlarmvalue = 0;
        int xSize = 0;
        int ySize = 0;
        try {
            int pos = 1;
            while (pos<rtdbStr.length()) {
                // pos==1 forces the first header, which has no ':' before it. Later headers are
                // recognised only by a ':' at the start of an entry, and the most recent header's
                // size and max value carry over to every entry after it.
                if (pos==1 || rtdbStr.charAt(pos)==':') {
                    if (rtdbStr.charAt(pos)==':') pos++; // skip separator
                    maxAlarmvalue = alarmRtdbToValue(rtdbStr.charAt(pos));
                    pos++;
                    xSize = CameraUtils.BASE_64_STRING.indexOf(rtdbStr.charAt(pos));
                    pos++;
                    ySize = CameraUtils.BASE_64_STRING.indexOf(rtdbStr.charAt(pos));
                    pos++;
                }
                // Three base-64 digits, most significant first: indices 1, 14 and 8 give 1*4096 +
                // 14*64 + 8 = 5000.
                int timeDiffh = CameraUtils.BASE_64_STRING.indexOf(rtdbStr.charAt(pos))*64*64;
                pos++;
                timeDiffh += CameraUtils.BASE_64_STRING.indexOf(rtdbStr.charAt(pos))*64;
                pos++;
                timeDiffh += CameraUtils.BASE_64_STRING.indexOf(rtdbStr.charAt(pos));
                pos++;
                // The block count comes from the current header, so each entry must carry exactly
                // width*height characters for the following positions to line up.
                int[] blockValues = new int[xSize*ySize];
                for (int i=0; i<xSize*ySize; i++) {
                    blockValues[i] = alarmRtdbToValue(rtdbStr.charAt(pos));
                    pos++;
                }
                // The time stamp is not part of the encoding and is set to 0.
                res.add(new VideoBlockData(new Point(xSize, ySize), maxAlarmvalue, timeDiffh, 0, blockValues));
            }
        } catch (Exception e) {
            // Malformed or truncated input stops parsing, but the entries read before the error
            // are still returned, so the list may be partial.
            Log2.rootTree.e("Error parsing video block values: %s", e.getMessage());
        }
        return res;
    }

    /**
     * @param srcData video block alarm data
     * @return alarm data as RTDB string
     */
    public static String alarmVideoBlocksValuesToRtdbStr(List<VideoBlockData> srcData) {
        // Null or empty input encodes to the empty string, not to a bare version character.
        if (srcData == null || srcData.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // version
        sb.append(CameraUtils.BASE_64_STRING.charAt(0));
        // parameters
        Point curSize = new Point(0, 0); // means none
        // These start values are chosen so that the first entry with a real size and alarm value
        // writes a header.
        int curMaxAlarmValue = -1;
        for (int i = 0; i<srcData.size(); i++) {
            // Entries whose array length differs from width*height are logged and dropped, because
            // the decoder relies on that count.
            if (srcData.get(i).blockValues.length!=srcData.get(i).blockCount.x*srcData.get(i).blockCount.y) {
                Log2.rootTree.e("Wrong alarm data diff length %d", srcData.get(i).blockValues.length);
                continue; // this is not expected, skip the entry
            }
            // A header is written only when the max value or grid size differs from the last
            // header written, so runs of entries with equal parameters share one header.
            if (srcData.get(i).maxAlarmValue != curMaxAlarmValue
                    || srcData.get(i).blockCount.x !=curSize.x
                    || srcData.get(i).blockCount.y !=curSize.y) {
                if (i>0) sb.append(':'); // do not add if first
                sb.append(alarmValueToRtdb(srcData.get(i).maxAlarmValue));
                sb.append(CameraUtils.BASE_64_STRING.charAt(srcData.get(i).blockCount.x));
                sb.append(CameraUtils.BASE_64_STRING.charAt(srcData.get(i).blockCount.y));
                curMaxAlarmValue = srcData.get(i).maxAlarmValue;
                curSize = new Point(srcData.get(i).blockCount.x, srcData.get(i).blockCount.y);
            }
            // timeDiff as three base64 digits, highest one capped at 63
            int timeDiffVal1 = (int)Math.min(srcData.get(i).timeDiff/64/64, 0x3F);
            // timeDiff 5000 gives the digits 1, 14 and 8. At 64*64*64 or more, the top digit stays
            // at 63 while the lower two digits still come from the remainder.
            int timeDiffVal2 = (int)(srcData.get(i).timeDiff%(64*64)/64);
            int timeDiffVal3 = (int)(srcData.get(i).timeDiff%64);
            sb.append(CameraUtils.BASE_64_STRING.charAt(timeDiffVal1));
            sb.append(CameraUtils.BASE_64_STRING.charAt(timeDiffVal2));
            sb.append(CameraUtils.BASE_64_STRING.charAt(timeDiffVal3));
            // data
            sb.append(alarmValueDataToRtdb(srcData.get(i).maxAlarmValue, srcData.get(i).blockValues));
        }
        return sb.toString();
    }

    /**
     * Decoded form of an image block string; blockValues holds one entry per block in encoding
     * order.
     */
    public static class ImageBlockData {
        public final int blockCountX;
        public final int blockCountY;
        public final int maxAlarmValue;
        public final int[] blockValues;

        public ImageBlockData(int blockCountX, int blockCountY, int maxAlarmValue, int[] blockValues) {
            this.blockCountX = blockCountX;
            this.blockCountY = blockCountY;
            this.maxAlarmValue = maxAlarmValue;
            this.blockValues = blockValues;
        }
    }

    /**
     * One entry of a video block string. timeDiff is the value carried in three base-64 digits;
     * timeStampMs is not encoded.
     */
    public static class VideoBlockData {
        public final Point blockCount; // x, y
        public final int maxAlarmValue;
        public long timeDiff;
        public long timeStampMs;
        public final int[] blockValues; // size is blockCount.x*blockCount.y

        public VideoBlockData(Point blockCount, int maxAlarmValue, long timeDiff, long timeStampMs, int[] blockValues) {
            this.blockCount = blockCount;
            this.maxAlarmValue = maxAlarmValue;
            this.timeDiff = timeDiff;
            this.timeStampMs = timeStampMs;
            this.blockValues = blockValues;
        }

        @Override
        public VideoBlockData clone() {
            // Shallow copy: the new object shares the same Point and blockValues array, so
            // changing either one affects both objects.
            return new VideoBlockData(blockCount, maxAlarmValue, timeDiff, timeStampMs, blockValues);
        }
    }

    /**
     * Flags shared by image and video alarms, serialised under the short JSON keys en, gd and nf.
     */
    public static class AlarmData {
        final boolean encrypted;
        final boolean storeGDrive;
        final boolean storeNotFb;

        public AlarmData(boolean encrypted, boolean store_gdrive, boolean store_nf) {
            this.encrypted = encrypted;
            this.storeGDrive = store_gdrive;
            this.storeNotFb = store_nf;
            Log2.rootTree.d("+++ new AlarmData, storeGDrive=%1$s, storeNotFb=%2$s", store_gdrive, store_nf);
        }

        public JSONObject getJSON() {
            JSONObject result = new JSONObject();
            CameraUtils.jsonPut(result, "en", encrypted);
            CameraUtils.jsonPut(result, "gd", storeGDrive);
            CameraUtils.jsonPut(result, "nf", storeNotFb);
            return result;
        }

        public boolean isEncrypted() { return encrypted; }
        public boolean isStoreGDrive() { return storeGDrive; };
        public boolean isStoreNotFb() { return storeNotFb; };

        public AlarmData(JSONObject json) {
            // Missing keys read as false through optBoolean.
            this(json.optBoolean("en"), json.optBoolean("gd"), json.optBoolean("nf"));
        }
    }

    public static class ImageAlarmData extends AlarmData {
        private final String smallImageSize;
        private final String blockCountStr;
        private final int alarmValue;
        private final int[] blockValuesArr; // values per block
        private final boolean nv;

        public ImageAlarmData(String smallImageSize, String blockCountStr, int alarmValue, int[] blockValuesArr, boolean hasVideo, boolean encrypted, boolean storeGDrive, boolean storeNotFb) {
            super(encrypted, storeGDrive, storeNotFb);
            this.smallImageSize = smallImageSize;
            this.blockCountStr = blockCountStr;
            this.alarmValue = alarmValue;
            this.blockValuesArr = blockValuesArr;
            this.nv = hasVideo;
        }

        public ImageAlarmData(JSONObject data) {
            super(data);
            // Short keys are tried first; the long name is used only when the short one is absent
            // or empty.
            String smallImageSize = data.optString("si"); // short key, long key as fallback
            this.smallImageSize = smallImageSize.isEmpty() ? data.optString("smallImageSize") : smallImageSize;
            String blockCountStr = data.optString("bc");
            this.blockCountStr = blockCountStr.isEmpty() ? data.optString("blockCount") : blockCountStr;
            int alarmValue = data.optInt("av");
            // An av of 0, whether stored or missing, falls back to alarmValue.
            this.alarmValue = alarmValue == 0 ? data.optInt("alarmValue") : alarmValue;
            Point blockCount = CameraUtils.parseSizeStr(this.blockCountStr, 1, 1);
            // The array is sized from the block count, so the bv path reads exactly that many
            // values and any missing entries become 0.
            int[] blockValues = new int[blockCount.x*blockCount.y];
            JSONArray jBlockValues = data.optJSONArray("bv");
            if (jBlockValues!=null) {
                for (int i = 0; i<blockValues.length; i++) {
                    blockValues[i] = jBlockValues.optInt(i);
                }
            } else {
                // Without a bv array, the long-key hex string is decoded at four digits per block;
                // if parsing throws, the zero-filled array is kept.
                String blockValuesStr = data.optString("blockValues"); // hex encoded string
                try {
                    blockValues = AlarmDataCodec.alarmValueFirestoreToData(blockValuesStr);
                } catch (NumberFormatException | SCException e) {
                    Log2.rootTree.e(e, "Error converting block values");
                }
            }
            this.blockValuesArr = blockValues;
            this.nv = data.optBoolean("nv");
        }

        @Override
        public JSONObject getJSON() {
            // Only short keys are written, and these are the keys the JSON constructor reads
            // first.
            JSONObject data = super.getJSON();
            CameraUtils.jsonPut(data, "si", smallImageSize);
            CameraUtils.jsonPut(data, "bc", blockCountStr);
            CameraUtils.jsonPut(data, "av", alarmValue);
            try {
                CameraUtils.jsonPut(data, "bv", new JSONArray(blockValuesArr));
            } catch (JSONException e) {
                Log2.rootTree.e(e, "Error putting blockValues");
            }
            CameraUtils.jsonPut(data, "nv", nv);
            return data;
        }

        public Map<String, Object> getHashMapRtdb() {
            Map<String, Object> data = new HashMap<>();
            data.put("si", smallImageSize);
            data.put("bc", blockCountStr);
            // Here av and bv use the log encoding: one character for av and one per block in bv.
            data.put("av", alarmValueToRtdb(alarmValue));
            data.put("bv", AlarmDataCodec.alarmValueDataToRtdb(alarmValue, blockValuesArr));
            data.put("nv", nv);
            return data;
        }

        public Map<String, Object> getHashMapRtdb158() {
            Map<String, Object> data = new HashMap<>();
            data.put("i", getRtdb158String());
            return data;
        }

        public String getRtdb158String() {
            // The flags form one hex digit: bit 0 is storeGDrive, bit 1 is always set, and bit 2
            // is storeNotFb. storeGDrive alone gives 3; all three set gives 7.
            int flags = 0;
            if (storeGDrive) flags += 1;
            flags += 2; // always set
            if (storeNotFb) flags += 4;

            // Result is size;ENF;code, where E is the encryption digit, N the has-video digit, F
            // the flag digit and code the image block string, so the text after the size looks
            // like ";103;".
            return smallImageSize
                    +(encrypted?";1":";0")
                    +(nv?"1":"0")
                    +Integer.toHexString(flags)
                    +";"
                    +AlarmDataCodec.alarmImageBlocksValuesToRtdb158Str(blockCountStr, alarmValue, blockValuesArr);
        }
    }

    /**
     * Video alarm whose block data is encoded once and kept only as that string.
     */
    public static class VideoAlarmData extends AlarmData {
        private final String resolution;
        private final float duration;
        private final int timeDiffMs;
        private final String blocksValues; // RTDB string

        public VideoAlarmData(String resolution, float duration, int timeDiffMs, boolean encrypted, boolean storeGDrive, List<VideoBlockData> videoBlocks, boolean storeNotFb) {
            super(encrypted, storeGDrive, storeNotFb);
            this.resolution = resolution;
            this.duration = duration;
            this.timeDiffMs = timeDiffMs;
            // Blocks are encoded here; getJSON and getRtdbString reuse this string unchanged.
            this.blocksValues = AlarmDataCodec.alarmVideoBlocksValuesToRtdbStr(videoBlocks);
        }

        public VideoAlarmData(JSONObject data) {
            super(data);
            this.resolution = data.optString("re");
            this.duration = (float) data.optDouble("du");
            this.timeDiffMs = data.optInt("td");
            // The stored block string is kept as read, without being parsed.
            this.blocksValues = data.optString("bv");
        }

        @Override
        public JSONObject getJSON() {
            JSONObject data = super.getJSON();
            CameraUtils.jsonPut(data, "re", resolution);
            CameraUtils.jsonPut(data, "du", duration);
            CameraUtils.jsonPut(data, "td", timeDiffMs);
            CameraUtils.jsonPut(data, "bv", blocksValues);
            return data;
        }

        public Map<String, Object> getHashMapRtdb() {
            Map<String, Object> data = new HashMap<>();
            data.put("v", getRtdbString());
            return data;
        }

        public String getRtdbString() {
            // Same flag digit as the image alarm: bit 0 storeGDrive, bit 1 always set, bit 2
            // storeNotFb.
            int flags = 0;
            if (storeGDrive) flags += 1;
            flags += 2; // always set
            if (storeNotFb) flags += 4;

            // Locale.US keeps a dot as the decimal separator with six decimals, so 12.5 gives
            // ";12.500000;". After it come timeDiffMs, the encryption digit, the flag digit and
            // the block string.
            return resolution
                    +String.format(Locale.US, ";%.6f;", duration)
                    +timeDiffMs
                    +(encrypted?";1":";0")
                    +Integer.toHexString(flags)
                    +";"
                    +blocksValues;
        }
    }
}
