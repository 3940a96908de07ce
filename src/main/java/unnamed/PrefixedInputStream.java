/*
 * Input stream that first serves bytes from a prefix array, from position up to limit, then reads
 * from the wrapped source. Once the prefix is used up by reads or skip, or the stream is closed,
 * releaseBuffer nulls it and returns it to the pool, and later reads, skips and availability
 * checks go to the source. mark and reset reach the source only after that point.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class PrefixedInputStream extends InputStream {

  public final ArrayPool bufferPool;

  public byte[] buffer;

  public final int limit;

  public int position;

  public final InputStream source;

  public PrefixedInputStream(ArrayPool pool, InputStream source, byte[] prefix, int offset, int length) {
    bufferPool = pool;
    this.source = source;
    buffer = prefix;
    position = offset;
    limit = length;
  }

  /** Hands the prefix buffer back to the pool once it has been consumed. */
  public final void releaseBuffer() {
    final byte[] prefix = buffer;

    if (prefix != null) {
      buffer = null;
      ArrayPool pool = bufferPool;
      if (pool != null) {
        pool.put(prefix);
      }
    }
  }

  @Override
  public final int available() throws IOException {
    byte[] prefix = buffer;
    if (prefix != null) {
      // Only the prefix's remaining bytes are counted, not the source's.
      return limit - position;
    }
    return source.available();
  }

  @Override
  public final void close() throws IOException {
    releaseBuffer();
    source.close();
  }

  @Override
  public final void mark(int readlimit) {
    if (buffer == null) {
      source.mark(readlimit);
    }
  }

  @Override
  public final boolean markSupported() {
    boolean z;

    // Reports no mark support while prefix bytes remain.
    if (buffer == null && source.markSupported()) {
      z = true;
    } else {
      z = false;
    }
    return z;
  }

  @Override
  public final int read() throws IOException {
    byte[] prefix = buffer;
    int res;
    if (prefix != null) {
      int index = position;
      position = index + 1;
      // Masking gives 0 to 255 instead of a negative byte value.
      res = prefix[index] & 0xff;
      if (position >= limit) {
        releaseBuffer();
      }
      return res;
    }
    return source.read();
  }

  @Override
  public final int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override
  public final void reset() throws IOException {
    if (buffer == null) {
      source.reset();
    }
  }

  @Override
  public final long skip(long n) throws IOException {
    long skipped = 0;
    final byte[] buffer = this.buffer;
    if (buffer != null) {
      final int position1 = this.position;
      final int limit1 = this.limit;
      skipped = limit1 - position1;
      // With position 2 and limit 10, skip(5) moves to 7 and returns 5; skip(12) releases the
      // prefix and returns 8 plus the source's skip of 4.
      if (skipped > n) {
        this.position = (position1 + (int) n);
        return n;
      } else {
        releaseBuffer();
        n -= skipped;
      }
    }
    if (n <= 0) return skipped;
    return (skipped + source.skip(n));
  }

  @Override
  public final int read(byte[] b, int off, int len) throws IOException {
    byte[] prefix = buffer;
    int res;
    if (prefix != null) {
      res = position;
      int remaining = limit - res;
      // A read never spans both parts: with 3 prefix bytes left, a request for 10 returns 3.
      if (len > remaining) {
        len = remaining;
      }
      System.arraycopy(prefix, res, b, off, len);
      res += len;
      position = res;
      if (res >= limit) {
        releaseBuffer();
      }
      return len;
    } else {
      return source.read(b, off, len);
    }
  }
}
