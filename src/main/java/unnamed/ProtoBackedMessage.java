/*
 * Wraps a protobuf byte string, passing it unchanged to ByteStringBase.
 */
package unnamed;

public final class ProtoBackedMessage extends ByteStringBase {

  public ProtoBackedMessage(com.google.protobuf.g byteString) {
    super(byteString);
  }
}
