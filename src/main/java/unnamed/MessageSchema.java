/*
 * Declares the operations a protobuf message schema exposes: making instances immutable, checking
 * initialization, merging, parsing from a stream or from a byte range, measuring serialized size,
 * and comparing and writing messages.
 */
package unnamed;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

public interface MessageSchema {
    
     void makeImmutable(final Object p0);
    
     boolean isInitialized(final Object p0);
    
     com.google.protobuf.g getDefaultInstance();
    
     void mergeFrom(final Object p0, final Object p1);
    
     void parseFrom(final Object p0, final com.google.protobuf.f p1, final ExtensionLookup p2) throws IOException;
    
     int getSerializedSize(final com.google.protobuf.g p0);
    
     int getSerializedSizeLite(final com.google.protobuf.g p0);
    
     boolean equalsMessage(final com.google.protobuf.g p0, final com.google.protobuf.g p1);
    
     void writeMessage(final Object p0, final ChoreographerHolder p1) throws IOException;
    
     /**
      * Unlike parseFrom, merging from a byte array reports bad input as
      * InvalidProtocolBufferException.
      */
     void mergeFromBytes(final Object p0, final byte[] p1, final int p2, final int p3, final ParseState p4) throws InvalidProtocolBufferException;
}
