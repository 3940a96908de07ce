/*
 * Creates an RGBA texture and a framebuffer that draws into it, and must be constructed on a
 * thread with a current GL context. Drawing goes into the texture after bind(), the result is read
 * back with readPixels or sampled through getTextureId, and release deletes both GL objects.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * An RGBA texture with a framebuffer rendering into it, readable back into a ByteBuffer.
 */
class GlFrameBuffer {
    private int frameBufferId;
    private int textureId;
    final int width;
    final int height;

    GlFrameBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Linear filtering and edge clamping make sampling near the borders repeat edge pixels
        // instead of wrapping.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Null data only allocates width × height RGBA storage without filling it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        // Unbinding stops later texture calls from changing this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glGenFramebuffers(1, ids, 0);
        frameBufferId = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        // An incomplete framebuffer is only logged and construction goes on.
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log2.rootTree.e("Framebuffer not complete, status: %d", status);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GlUtils.checkGlesError("GlFrameBuffer");
    }

    int getFrameBufferId() {
        return frameBufferId;
    }

    int getTextureId() {
        return textureId;
    }

    void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
    }

    static void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Reads the whole RGBA content into out (at least width * height * 4 bytes). */
    void readPixels(ByteBuffer out) {
        bind();
        // glReadPixels writes from the buffer's position; 640 × 480 needs 640 * 480 * 4 =
        // 1,228,800 bytes.
        out.position(0);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, out);
        // Afterwards the default framebuffer is bound, whatever was bound before the call.
        unbind();
        GlUtils.checkGlesError("glReadPixels");
    }

    void release() {
        GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        // Ids are set to 0, which GL uses for "no texture" and for the default framebuffer.
        frameBufferId = 0;
        textureId = 0;
    }
}
