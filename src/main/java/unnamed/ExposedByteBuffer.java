package unnamed;

import java.io.ByteArrayOutputStream;

/** Exposes the buffer by avoiding a copy. */
public final class ExposedByteBuffer extends ByteArrayOutputStream {

  /**
   * Returns the live backing array. Only the first size() bytes are valid.
   */
  public byte[] getBuffer() {
    return buf;
  }

  public ExposedByteBuffer(int capacity) {
    super(capacity);
  }
}
