/*
 * Holds one GrowableBuffer, created with initial capacity 16, in a final field.
 */
package unnamed;

public final class BufferHolder {
    public final GrowableBuffer buffer = new GrowableBuffer(16);
}
