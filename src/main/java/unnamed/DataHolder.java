/*
 * Acts as a multi-role holder whose int kind selects what the size and value fields mean.
 * Depending on the constructor and caller, value is a bounded PriorityQueue, a cached codec array,
 * a tag set for log filtering, an event sender, a JSON parameter map or a list of caption formats.
 * When kind is 10, size is instead a bit set that hasFlag tests. It is read by createPayloadReader
 * and parseCea608Descriptors. Nothing checks that a method matches the kind in use: each method
 * casts value to the type it expects.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.JsonWriter;
import android.util.Log;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public final class DataHolder implements CodecInfoProvider, ViewSelectionListener, JsonWritable
{
    /**
     * Passed as the ordering for every PriorityQueue made by the default branch of the (size,
     * kind) constructor; it is built once in the static block.
     */
    public static final IntLimit DEFAULT_COMPARATOR;
    public int kind;
    public int size;
    public Object value;

    public DataHolder(final int size, final Object value, final int kind) {
        this.kind = kind;
        this.size = size;
        this.value = value;
    }

    public DataHolder(final Object value, final int size, final int kind) {
        this.kind = kind;
        this.value = value;
        this.size = size;
    }

    /**
     * Kind 11 sets only size and leaves value null for the caller to fill. Kind 1 clears value.
     * Any other kind gets an empty PriorityQueue with initial capacity size, ordered by
     * DEFAULT_COMPARATOR.
     */
    public DataHolder(final int size, final int kind) {
        this.kind = kind;
        switch (kind) {
            default: {
                this.value = new PriorityQueue(size, DataHolder.DEFAULT_COMPARATOR);
                this.size = size;
                break;
            }
            case 11: {
                this.size = size;
                break;
            }
            case 1: {
                this.value = null;
                this.size = size;
                break;
            }
        }
    }

    /**
     * Keeps at most size elements in the queue. Below that limit each value is added. Once full, a
     * new value that is smaller than the head removes the head and takes its place. For example,
     * with size 3 and the queue full, a value smaller than the head evicts the head, and a larger
     * or equal value is dropped.
     */
    public final void offerTopValue(final Long e) {
        final PriorityQueue priorityQueue = (PriorityQueue)this.value;
        if (priorityQueue.size() < this.size) {
            priorityQueue.add(e);
            return;
        }
        if (e < (long)priorityQueue.peek()) {
            priorityQueue.poll();
            priorityQueue.add(e);
        }
    }

    /**
     * Fills value with the codec array on first use, passing size to MediaCodecList as its list
     * kind. The same cached array then serves later calls and getCodecCount.
     */
    @Override
    public final MediaCodecInfo getCodecInfo(final int n) {
        // value doubles as the cache. A null value means the list has not been read yet.
        if ((MediaCodecInfo[])this.value == null) {
            this.value = new MediaCodecList(this.size).getCodecInfos();
        }
        return ((MediaCodecInfo[])this.value)[n];
    }

    @Override
    public final int getCodecCount() {
        if ((MediaCodecInfo[])this.value == null) {
            this.value = new MediaCodecList(this.size).getCodecInfos();
        }
        return ((MediaCodecInfo[])this.value).length;
    }

    @Override
    public final boolean isAvailable() {
        return true;
    }

    /**
     * Passes size to the behavior held in value and reports the selection as handled.
     */
    @Override
    public final boolean onViewSelected(final View view) {
        ((BottomSheetBehavior)this.value).H(this.size);
        return true;
    }

    /**
     * Only kind 5 has a custom text form. There, size is the count and value is printed as the
     * unchanged names.
     */
    @Override
    public final String toString() {
        if (this.kind != 5) {
            return super.toString();
        }
        return "ExistenceFilter{count=" + this.size + ", unchangedNames=" + (UnchangedNames)this.value + "}";
    }

    /**
     * Writes "params": { "firstline": { "code": size }, ...entries of the map in value }, with the
     * map written after the nested object and inside params.
     */
    @Override
    public final void writeJson(final JsonWriter jsonWriter) throws IOException {
        final int size = this.size;
        final Map map = (Map)this.value;
        jsonWriter.name("params").beginObject();
        jsonWriter.name("firstline").beginObject();
        jsonWriter.name("code").value(size);
        jsonWriter.endObject();
        JsonHelper.writeMap(jsonWriter, map);
        jsonWriter.endObject();
    }

    static {
        DEFAULT_COMPARATOR = new IntLimit(25);
    }

    /**
     * Only kind is set, so size stays 0 and value stays null.
     */
    public DataHolder(final char c, final int kind) {
        this.kind = kind;
    }

    /**
     * The delegated call with kind 11 stores only size. The sender is attached afterwards.
     */
    public DataHolder(final EventSender value, final int n) {
        this(n, 11);
        this.kind = 11;
        this.value = value;
    }

    /**
     * Produces a kind-10 holder whose size is 1 if any argument is true and 0 otherwise, so
     * hasFlag(1) is then true exactly when one of them was set.
     */
    public DataHolder(final boolean b, final boolean b2, final boolean b3) {
        this.kind = 10;
        this.size = ((b || b2 || b3) ? 1 : 0);
    }

    /**
     * Treats size as a bit mask. With size 6, hasFlag(2) and hasFlag(4) are true and hasFlag(1) is
     * false.
     */
    public final boolean hasFlag(final int n) {
        return (n & this.size) != 0x0;
    }

    @Override
    public final boolean requiresFeature(final String s, final MediaCodecInfo.CodecCapabilities codecCapabilities) {
        return codecCapabilities.isFeatureRequired(s);
    }

    @Override
    public final boolean supportsFeature(final String s, final String s2, final MediaCodecInfo.CodecCapabilities codecCapabilities) {
        return codecCapabilities.isFeatureSupported(s);
    }

    /**
     * Uses size as the minimum level and value as an optional set of allowed tags. A message
     * passes if its level's ordinal is at least the minimum's ordinal. When a tag set exists,
     * ordinal-0 messages also need their tag in the set, while higher ordinals pass regardless of
     * tag.
     */
    public final void logMessage(final int level, final String tag, final String message) {
        final HashSet set = (HashSet)this.value;
        if (StringUtils2.ordinal(level) >= StringUtils2.ordinal(this.size)
                && (set == null || StringUtils2.ordinal(level) > 0 || set.contains(tag))) {
            // Ordinals 0 to 3 map to debug, info, warning and error. Any other ordinal is reported
            // instead of logged.
            switch ((int)StringUtils2.ordinal(level)) {
                default: {
                    ErrorReporter.report("Should not reach here!");
                    break;
                }
                case 0: {
                    Log.d(tag, message);
                    break;
                }
                case 1: {
                    Log.i(tag, message);
                    break;
                }
                case 2: {
                    Log.w(tag, message);
                    break;
                }
                case 3: {
                    Log.e(tag, message);
                    break;
                }
            }
        }
    }

    public final void sendEvent(final EventData event, final int arg1, final int arg2) {
        ((EventSender)this.value).send(new EventWrapper(event), arg1, arg2);
    }

    /**
     * Does nothing for ":memory:" in any letter case, or for a name made only of blank characters.
     * Otherwise it deletes the file at the path exactly as given.
     */
    public static void deleteDatabase(String name) {
        if (!name.equalsIgnoreCase(":memory:")) {
            int start = 0;
            int end = name.length() - 1;
            int startFound = 0;
            // Moves start forward past leading characters that compare at or below 32, then moves
            // end back past trailing ones. For "  " start reaches 2 while end is 1, so the trimmed
            // text is empty and the method returns.
            while (start <= end) {
                int isSpace;
                if (Objects2.compare((int)name.charAt((startFound == 0) ? start : end), 32) <= 0) {
                    isSpace = 1;
                }
                else {
                    isSpace = 0;
                }
                if (startFound == 0) {
                    if (isSpace == 0) {
                        startFound = 1;
                    }
                    else {
                        ++start;
                    }
                }
                else {
                    if (isSpace == 0) {
                        break;
                    }
                    --end;
                }
            }
            if (name.subSequence(start, end + 1).toString().length() == 0) {
                return;
            }
            Log.w("SupportSQLite", "deleting the database file: " + name);
            // A failed delete is only logged, so callers never see an exception from here.
            try {
                SQLiteDatabase.deleteDatabase(new File(name));
            }
            catch (Exception ex) {
                Log.w("SupportSQLite", "delete failed: ", (Throwable)ex);
            }
        }
    }

    /**
     * Chooses a reader from the stream type n. It returns null for unlisted types and for types
     * switched off by flag bits in size: bit 2 for types 15 and 17, bit 4 for 27, bit 16 for 134,
     * and a missing bit 64 for 130. Readers that need caption formats get the list from
     * parseCea608Descriptors.
     */
    public final ReaderResult createPayloadReader(int n, final ParsingContext parsingContext) {
        final String language = (String)parsingContext.language;
        switch (n) {
            case 2:
            case 128: {
                return new PayloadReaderHolder(new H265Reader(new CaptionTrackBuffer(this.parseCea608Descriptors(parsingContext), 1)));
            }
            case 3:
            case 4: {
                return new PayloadReaderHolder(new TrackStreamReader(language, parsingContext.getFlags()));
            }
            case 15: {
                if (this.hasFlag(2)) {
                    return null;
                }
                return new PayloadReaderHolder(new EsReader(false, language, parsingContext.getFlags(), "video/mp2t"));
            }
            case 16: {
                return new PayloadReaderHolder(new MetadataReader(new CaptionTrackBuffer(this.parseCea608Descriptors(parsingContext), 1)));
            }
            case 17: {
                if (this.hasFlag(2)) {
                    return null;
                }
                return new PayloadReaderHolder(new LatmReader(language, parsingContext.getFlags()));
            }
            case 21: {
                return new PayloadReaderHolder(new SeiPayloadReader());
            }
            case 27: {
                if (!this.hasFlag(4)) {
                    return new PayloadReaderHolder(new Id3Reader(new CaptionTrackBuffer(this.parseCea608Descriptors(parsingContext), 0), this.hasFlag(1), this.hasFlag(8)));
                }
                return null;
            }
            case 36: {
                return new PayloadReaderHolder(new CaptionVideoReader(new CaptionTrackBuffer(this.parseCea608Descriptors(parsingContext), 0)));
            }
            case 45: {
                return new PayloadReaderHolder(new DefaultStreamReader());
            }
            case 89: {
                return new PayloadReaderHolder(new SeiPayloadReader((List)parsingContext.descriptorInfos));
            }
            case 129:
            case 135: {
                return new PayloadReaderHolder(new MpegPayloadReader(parsingContext.getFlags(), 0, language, "video/mp2t"));
            }
            // Type 130 is handled like 136 and 138 only when bit 64 is set. Without it, the type
            // is not read.
            case 130: {
                if (!this.hasFlag(64)) {
                    return null;
                }
                // fall through
            }
            case 136:
            case 138: {
                return new PayloadReaderHolder(new PesPayloadReader(language, parsingContext.getFlags(), 4096));
            }
            case 134: {
                if (this.hasFlag(16)) {
                    return null;
                }
                return new UnknownStreamReader(new LoudnessHolder("application/x-scte35"));
            }
            case 139: {
                // Identical to the 136/138 reader except for the size argument, 5408 instead of
                // 4096.
                return new PayloadReaderHolder(new PesPayloadReader(language, parsingContext.getFlags(), 5408));
            }
            case 172: {
                return new PayloadReaderHolder(new MpegPayloadReader(parsingContext.getFlags(), 1, language, "video/mp2t"));
            }
            case 257: {
                return new UnknownStreamReader(new LoudnessHolder("application/vnd.dvb.ait"));
            }
            default: {
                return null;
            }
        }
    }


    /**
     * With bit 32 set, it returns the stored list unparsed. Otherwise it walks the descriptor
     * bytes as tag/length pairs and returns the formats from the last tag-134 descriptor, or the
     * stored list if there is none.
     */
    public List parseCea608Descriptors(final ParsingContext parsingContext) {
        final List value = (List)this.value;
        if (this.hasFlag(32)) {
            return value;
        }
        final ByteArrayReader byteArrayReader = new ByteArrayReader((byte[])parsingContext.descriptorBytes);
        List list = value;
        List list2;
        while (true) {
            list2 = list;
            if (byteArrayReader.bytesLeft() <= 0) {
                break;
            }
            final int descriptorTag = byteArrayReader.readUnsignedByte();
            final int descriptorLength = byteArrayReader.readUnsignedByte();
            // The end of this descriptor is fixed after its tag and length bytes are read. Jumping
            // there at the bottom skips any bytes the loop did not consume, including whole
            // descriptors with other tags.
            final int nextPosition = byteArrayReader.position + descriptorLength;
            if (descriptorTag == 134) {
                final ArrayList list3 = new ArrayList();
                // The entry count is the low five bits of the first byte, so at most 31 formats
                // are read per descriptor.
                for (int count = byteArrayReader.readUnsignedByte() & 0x1F, i = 0; i < count; ++i) {
                    final String trackLanguage = byteArrayReader.readString(3, StandardCharsets.UTF_8);
                    final int flags = byteArrayReader.readUnsignedByte();
                    // Bit 0x80 selects the 708 form, whose channel is the low six bits. For flags
                    // 0x85 that gives channel 5, while the 608 form always uses channel 1.
                    final boolean isCea708 = (flags & 0x80) != 0x0;
                    int channel;
                    String mimeType;
                    if (isCea708) {
                        channel = (flags & 0x3F);
                        mimeType = "application/cea-708";
                    }
                    else {
                        mimeType = "application/cea-608";
                        channel = 1;
                    }
                    final byte flagsByte = (byte)byteArrayReader.readUnsignedByte();
                    // One byte after the flags byte is skipped, so each entry is 3 + 1 + 1 + 1 = 6
                    // bytes long.
                    byteArrayReader.skipBytes(1);
                    List initData = null;
                    if (isCea708) {
                        final boolean wideAspect = (flagsByte & 0x40) != 0x0;
                        final byte[] defaultBytes = Cea708Constants.DEFAULT_BYTES;
                        // Bit 0x40 of the byte after the flags picks initialization data {1} over
                        // {0}. Only 708 entries carry initialization data; 608 entries keep null.
                        initData = Collections.singletonList(wideAspect ? new byte[]{1} : new byte[]{0});
                    }
                    final FormatBuilder formatBuilder = new FormatBuilder();
                    formatBuilder.mimeType = MimeUtils.normalizeMimeType(mimeType);
                    formatBuilder.language = trackLanguage;
                    formatBuilder.channel = channel;
                    formatBuilder.initData = initData;
                    list3.add(new VideoSize(formatBuilder));
                }
                list2 = list3;
            }
            byteArrayReader.setPosition(nextPosition);
            list = list2;
        }
        return list2;
    }
}
