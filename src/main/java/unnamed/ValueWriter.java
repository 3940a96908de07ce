/*
 * Writes values through an OrderedEncoder's writer in a byte form that sorts like the values
 * themselves: ascending when mode is 0 and descending for any other mode. Each method has two
 * mirrored branches; the ascending one uses the writer's ascending calls or plain bytes, and the
 * descending one uses its descending calls or complemented bytes. Byte arrays and strings end with
 * the marker pair 0, 1, and writeSentinel writes the pair -1, -1.
 */
package unnamed;

public final class ValueWriter extends AtomicHelper {
    /**
     * 0 selects ascending order; every other value selects descending.
     */
    public final int mode;
    public final OrderedEncoder sink;

    public ValueWriter(OrderedEncoder sink, int mode) {
        this.mode = mode;
        this.sink = sink;
    }

    @Override // unnamed.AtomicHelper
    public final void writeArray(EventListener readersEstimate) {
        switch (this.mode) {
            case 0:
                OrderedWriter writer = this.sink.writer;
                for (int i = 0; i < readersEstimate.size(); i++) {
                    writer.writeByteAscending(readersEstimate.byteAt(i));
                }
                writer.writeMarkerAscending((byte) 0);
                writer.writeMarkerAscending((byte) 1);
                return;
            default:
                OrderedWriter invertedWriter = this.sink.writer;
                for (int i = 0; i < readersEstimate.size(); i++) {
                    invertedWriter.writeByteDescending(readersEstimate.byteAt(i));
                }
                invertedWriter.writeMarkerDescending((byte) 0);
                invertedWriter.writeMarkerDescending((byte) 1);
                return;
        }
    }

    @Override // unnamed.AtomicHelper
    public final void writeDouble(double value) {
        long encoded;
        long mask;
        switch (this.mode) {
            case 0:
                OrderedWriter writer = this.sink.writer;
                long rawBits = Double.doubleToLongBits(value);
                // Negative doubles have every bit flipped and non-negative ones only the sign bit,
                // so the unsigned result grows with the double; 0.0 becomes the top-bit-only value
                // and -Infinity becomes 0x000FFFFFFFFFFFFF.
                if (rawBits < 0) {
                    mask = -1;
                } else {
                    mask = Long.MIN_VALUE;
                }
                encoded = mask ^ rawBits;
                // Count of significant bits rounded up to whole bytes, dropping leading zero
                // bytes: 0.0 needs 8, and -Infinity's 52 bits need 7.
                int byteCount = IntDivision.divideRoundingUp(64 - Long.numberOfLeadingZeros(encoded), 8);
                // One extra slot for the length byte written before the value bytes.
                writer.ensureCapacity(byteCount + 1);
                // The array is read after ensureCapacity so the writes land in the buffer it left
                // in place.
                byte[] buffer = writer.buffer;
                int start = writer.position;
                writer.position = start + 1;
                buffer[start] = (byte) byteCount;
                // big-endian: least significant byte goes to the last slot
                for (int pos = (writer.position + byteCount) - 1; pos >= writer.position; pos--) {
                    byte[] target = writer.buffer;
                    target[pos] = (byte) (encoded & 255);
                    // An unsigned shift keeps the sign bit from spreading into the lower bytes as
                    // each byte is taken off.
                    encoded >>>= 8;
                }
                // The loop only filled the array, so position is moved past the value bytes here.
                writer.position += byteCount;
                return;
            default:
                OrderedWriter invertedWriter = this.sink.writer;
                long invertedRawBits = Double.doubleToLongBits(value);
                // Same transform as the ascending branch; only the stored bytes are complemented
                // below.
                encoded = (invertedRawBits < 0 ? -1L : Long.MIN_VALUE) ^ invertedRawBits;
                int invertedByteCount = IntDivision.divideRoundingUp(64 - Long.numberOfLeadingZeros(encoded), 8);
                invertedWriter.ensureCapacity(invertedByteCount + 1);
                byte[] invertedBuffer = invertedWriter.buffer;
                int invertedStart = invertedWriter.position;
                invertedWriter.position = invertedStart + 1;
                // The length byte is complemented too, so longer encodings sort first in this
                // order.
                invertedBuffer[invertedStart] = (byte) (~invertedByteCount);
                for (int pos = (invertedWriter.position + invertedByteCount) - 1; pos >= invertedWriter.position; pos--) {
                    invertedWriter.buffer[pos] = (byte) (~(encoded & 255));
                    encoded >>>= 8;
                }
                invertedWriter.position += invertedByteCount;
                return;
        }
    }

    @Override // unnamed.AtomicHelper
    public final void writeSentinel() {
        switch (this.mode) {
            case 0:
                OrderedWriter writer = this.sink.writer;
                writer.writeMarkerAscending((byte) -1);
                writer.writeMarkerAscending((byte) -1);
                return;
            default:
                OrderedWriter invertedWriter = this.sink.writer;
                invertedWriter.writeMarkerDescending((byte) -1);
                invertedWriter.writeMarkerDescending((byte) -1);
                return;
        }
    }

    @Override // unnamed.AtomicHelper
    public final void writeLong(long value) {
        switch (this.mode) {
            case 0:
                this.sink.writer.writeSignedLong(value);
                return;
            default:
                // ~value equals -value-1, which reverses signed order: 3 gives -4 and 5 gives -6,
                // so 5 now sorts before 3.
                this.sink.writer.writeSignedLong(~value);
                return;
        }
    }

    @Override // unnamed.AtomicHelper
    public final void writeString(String str) {
        switch (this.mode) {
            case 0:
                OrderedWriter writer = this.sink.writer;
                // UTF-8 encoding done by hand, one byte per writer call.
                int length = str.length();
                int i = 0;
                while (i < length) {
                    char ch = str.charAt(i);
                    if (ch < 128) {
                        writer.writeByteAscending((byte) ch);
                    } else if (ch < 2048) {
                        // Two bytes: the byte cast keeps the low 8 bits of the lead value, and '?'
                        // (63) is the six-bit mask; 'é' (233) becomes 0xC3 then 0xA9.
                        writer.writeByteAscending((byte) (ch >>> 6 | 960));
                        writer.writeByteAscending((byte) ((ch & '?') | 128));
                    } else if (ch < 55296 || 57343 < ch) {
                        writer.writeByteAscending((byte) (ch >>> '\f' | 480));
                        writer.writeByteAscending((byte) ((63 & (ch >>> 6)) | 128));
                        writer.writeByteAscending((byte) ((ch & '?') | 128));
                    } else {
                        // A surrogate pair becomes one code point in four bytes; the extra i++
                        // steps over the low surrogate.
                        int codePoint = Character.codePointAt(str, i);
                        i++;
                        writer.writeByteAscending((byte) (codePoint >>> 18 | 240));
                        writer.writeByteAscending((byte) (((codePoint >>> 12) & 63) | 128));
                        writer.writeByteAscending((byte) (((codePoint >>> 6) & 63) | 128));
                        writer.writeByteAscending((byte) ((codePoint & 63) | 128));
                    }
                    i++;
                }
                // Ends the string with the same 0, 1 markers as writeArray.
                writer.writeMarkerAscending((byte) 0);
                writer.writeMarkerAscending((byte) 1);
                return;
            default:
                OrderedWriter invertedWriter = this.sink.writer;
                int length2 = str.length();
                int j = 0;
                while (j < length2) {
                    char ch = str.charAt(j);
                    // Same UTF-8 split as the ascending branch, written with the descending calls.
                    if (ch < 128) {
                        invertedWriter.writeByteDescending((byte) ch);
                    } else if (ch < 2048) {
                        invertedWriter.writeByteDescending((byte) (ch >>> 6 | 960));
                        invertedWriter.writeByteDescending((byte) ((ch & '?') | 128));
                    } else if (ch < 55296 || 57343 < ch) {
                        invertedWriter.writeByteDescending((byte) (ch >>> '\f' | 480));
                        invertedWriter.writeByteDescending((byte) ((63 & (ch >>> 6)) | 128));
                        invertedWriter.writeByteDescending((byte) ((ch & '?') | 128));
                    } else {
                        int codePoint = Character.codePointAt(str, j);
                        j++;
                        invertedWriter.writeByteDescending((byte) (codePoint >>> 18 | 240));
                        invertedWriter.writeByteDescending((byte) (((codePoint >>> 12) & 63) | 128));
                        invertedWriter.writeByteDescending((byte) (((codePoint >>> 6) & 63) | 128));
                        invertedWriter.writeByteDescending((byte) ((codePoint & 63) | 128));
                    }
                    j++;
                }
                invertedWriter.writeMarkerDescending((byte) 0);
                invertedWriter.writeMarkerDescending((byte) 1);
                return;
        }
    }
}
