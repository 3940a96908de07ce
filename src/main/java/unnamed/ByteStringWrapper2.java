/*
 * Final ByteStringBase subclass passing its constructor source straight to the base.
 */
package unnamed;

public final class ByteStringWrapper2 extends ByteStringBase {
    public ByteStringWrapper2(com.google.protobuf.g source) {
        super(source);
    }
}
