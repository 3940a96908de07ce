/*
 * Inflates compressed bytes from a BufferedInput into a Buffer2, returning at most one
 * segment-sized chunk per read. The inflater reads the source's head segment in place, and
 * inputBytes records how many of those bytes it was given. Only the bytes it consumed are skipped
 * from the source later. Reads return -1 once the stream ends or needs a dictionary; close() ends
 * the inflater and closes the source, once.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

final public class InflaterSource implements DataSource {
    public final BufferedInput source;
    public final Inflater inflater;
    public boolean closed;

    /**
     * Bytes passed by the last setInput that are not yet skipped from the source.
     */
    public int inputBytes;

    public InflaterSource(BufferedInput source, Inflater inflater) {
        this.source = source;
        this.inflater = inflater;
    }

    @Override
    public final long read(long byteCount, Buffer2 sink) {

        // Negative counts are logged and answered with 0 instead of throwing; a closed source is
        // reported through StateErrors and also returns 0.
        if (byteCount < 0) {
            Log2.rootTree.e(StringUtils.withPrefix(byteCount, "byteCount < 0: "));
            return 0;
        }
        if (closed) {
            StateErrors.illegalState("closed");
            return 0;
        }
        if (byteCount == 0) return 0;

        while (true) {
            boolean finished = false;

            // Refill the inflater from the source when it needs more input.
            if (inflater.needsInput()) {
                // needsInput means the inflater has used all it was given, so toRelease is usually
                // all of it: 100 bytes given and 0 remaining skips 100 and resets inputBytes to 0.
                if (inputBytes != 0) {
                    // Inflater doesn't tell us how many bytes were consumed in the last
                    // call to setInput(), but we can by calling Inflater.getRemaining().
                    int toRelease = inputBytes - inflater.getRemaining();
                    inputBytes -= toRelease;
                    source.skip(toRelease);
                }
                if (inflater.getRemaining() != 0) {
                    StateErrors.illegalState("?");
                    return 0;
                }
                // An exhausted source is not an error yet: the inflater may still produce output
                // from data it holds, so the inflate below still runs.
                if (source.exhausted()) {
                    finished = true;
                } else {
                    // The head segment is handed over without copying, so its bytes must stay in
                    // the source until they are skipped.
                    Segment head = source.buffer.head;
                    inputBytes = head.limit - head.pos;
                    inflater.setInput(head.data, head.pos, inputBytes);
                }
            }

            // Decompress into the sink's writable segment.
            try {
                Segment tail = sink.writableSegment(1);
                // Stays inside the 8192-byte segment: with tail.limit 8000 and byteCount 1000, at
                // most 192 bytes are written.
                int bytesDecompressed = inflater.inflate(tail.data, tail.limit, (int) Math.min(byteCount, 8192 - tail.limit));

                // Returns after the first inflate that produces bytes, which can be fewer than
                // byteCount.
                if (bytesDecompressed > 0) {
                    tail.limit += bytesDecompressed;
                    sink.size += bytesDecompressed;
                    return bytesDecompressed;
                }

                // Skipping only the consumed bytes leaves any data after the compressed stream
                // unread in the source. An empty tail is popped and recycled so the sink keeps no
                // empty segment.
                if (inflater.finished() || inflater.needsDictionary()) {
                    // Release the bytes from the buffer we haven't yet used.
                    if (inputBytes != 0) {
                        int toRelease = inputBytes - inflater.getRemaining();
                        inputBytes -= toRelease;
                        source.skip(toRelease);
                    }
                    if (tail.pos == tail.limit) {
                        sink.head = tail.pop();
                        ApiExceptions.recycle(tail);
                    }
                    return -1;
                }

                if (finished) {
                    // Reached only when the source is exhausted, nothing was produced, and the
                    // stream has not finished.
                    throw sneakyThrow(new EOFException("source exhausted prematurely"));
                }
            } catch (DataFormatException e) {
                throw sneakyThrow(new IOException(e));
            }
        }
    }


    @Override
    public final Timeout timeout() {
        return source.upstream.timeout();
    }

    @Override
    public final void close() throws IOException {
        // Repeat calls do nothing. closed is set before source.close(), so a failing source close
        // still leaves this source marked closed.
        if (closed) return;
        inflater.end();
        closed = true;
        source.close();
    }

    // read() declares no checked exceptions, so I/O errors are thrown unchecked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, so checked exceptions pass through
        // undeclared.
        throw (T) thrown;
    }

}
