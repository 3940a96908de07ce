/*
 * Wraps a protobuf message by passing it unchanged to the ProtoBuilder constructor.
 */
package unnamed;

public final class ByteStringMessage extends ProtoBuilder {
    public ByteStringMessage(com.google.protobuf.g message) {
        super(message);
    }
}
