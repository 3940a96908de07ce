/*
 * Concrete ByteStringContainer that hands a protobuf byte string straight to the superclass.
 */
package unnamed;

public final class ByteStringWrapper extends ByteStringContainer {

    public ByteStringWrapper(com.google.protobuf.g byteString) {
        super(byteString);
    }
}
