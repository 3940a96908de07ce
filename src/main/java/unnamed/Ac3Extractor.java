/*
 * Sniffs an elementary audio stream and, once it is accepted, feeds it chunk by chunk into one
 * Ac3FrameReader built for "audio/ac3". sniff skips any leading tags, then looks for a run of four
 * frame headers that follow each other at the sizes their headers give. init must run before read,
 * so the reader has its output and track ids and the sink has an unseekable map. read reuses one
 * buffer for every call and leaves frame parsing to the reader; reset makes the next read start
 * timestamps at zero again.
 */
package unnamed;

public final class Ac3Extractor implements StreamExtractor {
    public final Ac3FrameReader ac3Reader;
    public final ParsableBuffer buffer;
    /**
     * Set by the first read after construction or reset, so the reader's timestamp is forced to
     * zero only once per run.
     */
    public boolean seenFirstSample;

    public Ac3Extractor() {
        Ac3FrameReader aC3Reader = new Ac3FrameReader(0, 0, null, "audio/ac3");
        this.ac3Reader = aC3Reader;
        // One reusable buffer; each read refills it from offset 0 with at most 2786 bytes.
        this.buffer = new ParsableBuffer(2786);
    }

    /**
     * Returns -1 at end of input; otherwise returns 0 after handing over whatever bytes arrived,
     * which may be fewer than 2786.
     */
    @Override
    public final int read(PeekableInput input) {
        ParsableBuffer sample = this.buffer;
        int bytesRead = input.read(sample.data, 0, 2786);
        if (bytesRead == -1) {
            return -1;
        }
        // Position and limit bound the reader to this call's bytes, so stale bytes left from a
        // longer earlier read are not parsed.
        sample.setPosition(0);
        sample.setLimit(bytesRead);
        boolean started = this.seenFirstSample;
        Ac3FrameReader reader = this.ac3Reader;
        if (!started) {
            reader.timestamp = 0L;
            this.seenFirstSample = true;
        }
        // The reader parses frames itself and may get a chunk that starts or ends mid-frame.
        reader.consume(sample);
        return 0;
    }

    @Override
    public final void reset() {
        // Clearing the flag makes the next read reset the reader's timestamp to zero.
        this.seenFirstSample = false;
        this.ac3Reader.reset();
    }

    /**
     * Returns true after four back-to-back frame headers; returns false when no header turns up
     * within 8192 offsets of the first byte after the tags, or when a frame size can't be derived.
     */
    @Override
    public final boolean sniff(PeekableInput input) {
        int frameSize;
        ParsableBuffer scratch = new ParsableBuffer(10);
        byte[] header = scratch.data;
        int startPosition = 0;
        // skip any leading ID3 tags
        while (true) {
            // Each match adds the tag body plus its 10 header bytes to startPosition, but only the
            // body is peeked past, because the header was already peeked.
            input.peek(header, 0, 10, false);
            scratch.setPosition(0);
            if (scratch.readUnsignedInt24() != 4801587) {
                break;
            }
            scratch.skipBytes(3);
            int tagSize = scratch.readTagSize();
            startPosition += tagSize + 10;
            input.advancePeek(tagSize, false);
        }
        // Rewinds the peek and moves it to the first byte after the tags.
        input.peekPosition = 0;
        input.advancePeek(startPosition, false);
        int position = startPosition;
        int validFrames = 0;
        while (true) {
            input.peek(header, 0, 6, false);
            scratch.setPosition(0);
            // A mismatch restarts the count at the next byte, so offsets startPosition through
            // startPosition+8191 are tried before giving up.
            if (scratch.readUnsignedShort() != 2935) {
                input.peekPosition = 0;
                position++;
                if (position - startPosition < 8192) {
                    input.advancePeek(position, false);
                    validFrames = 0;
                    continue;
                }
                return false;
            }
            validFrames++;
            // Acceptance needs four headers in a row, each found where the previous frame's size
            // placed it.
            if (validFrames >= 4) {
                return true;
            }
            byte[] frameHeader = (byte[]) scratch.data;
            if (frameHeader.length < 6) {
                frameSize = -1;
            } else {
                // Example: if the low three bits of byte 2 are 1 and byte 3 is 127, the size is
                // ((256 | 127) + 1) * 2 = 768; otherwise the two fields of byte 4 go to
                // AnimatorEndListener.frameSize.
                if (((frameHeader[5] & 248) >> 3) > 10) {
                    frameSize = ((((frameHeader[2] & 7) << 8) | (frameHeader[3] & 255)) + 1) * 2;
                } else {
                    byte sizeCode = frameHeader[4];
                    frameSize = AnimatorEndListener.frameSize((sizeCode & 192) >> 6, sizeCode & 63);
                }
            }
            if (frameSize == -1) {
                return false;
            }
            // Six header bytes are already peeked, so only the rest of the frame is skipped to
            // land on the next header.
            input.advancePeek(frameSize - 6, false);
        }
    }

    /**
     * Declares a single track through the reader, closes track setup and offers no seeking.
     */
    @Override
    public final void init(OutputSink output) {
        TrackIdSource trackIds = new TrackIdSource();
        this.ac3Reader.setup(output, trackIds);
        output.endTracks();
        output.setSeekMap(new UnseekableMap(-9223372036854775807L, 0));
    }

    @Override
    public final StreamExtractor toExtractor() {
        return this;
    }
}
