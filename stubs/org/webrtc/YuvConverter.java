// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

/** Reads a texture into I420. Without GL the texture content is not reachable: a mid-grey frame of the texture's size. */
public class YuvConverter {
    public YuvConverter() { }

    public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer textureBuffer) {
        JavaI420Buffer out = JavaI420Buffer.allocate(textureBuffer.getWidth(), textureBuffer.getHeight());
        fill(out.getDataY(), (byte) 128);
        fill(out.getDataU(), (byte) 128);
        fill(out.getDataV(), (byte) 128);
        return out;
    }

    private static void fill(java.nio.ByteBuffer b, byte v) {
        for (int i = 0; i < b.capacity(); i++) b.put(i, v);
    }

    public void release() { }
}
