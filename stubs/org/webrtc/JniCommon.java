// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

import java.nio.ByteBuffer;

public class JniCommon {
    public static ByteBuffer nativeAllocateByteBuffer(int size) {
        return ByteBuffer.allocateDirect(size);
    }

    public static void nativeFreeByteBuffer(ByteBuffer buffer) {
        // Direct buffers are freed by the garbage collector here.
    }
}
