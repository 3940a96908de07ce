/*
 * Runs the luma plane of I420 video frames through a GL shader that computes (y + preShift) *
 * multi + postShift per sample, and returns an I420 buffer whose chroma planes are a constant 127,
 * so the result is colourless. The inner renderer uploads Y as a LUMINANCE texture and draws into
 * an RGBA texture a quarter as wide, where each pixel's r, g, b and a hold four neighbouring luma
 * results; it then reads the pixels back into a native buffer. The returned buffers belong to the
 * converter and are overwritten or reallocated by the next convert. GL calls need a current
 * context, so construction, convert and release must run on that thread.
 */
package unnamed;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.webrtc.JavaI420Buffer;
import org.webrtc.JniCommon;
import org.webrtc.VideoFrame;

public class YuvNightVisionConverter {

    public static class GlFrameRenderer {

        /**
         * Passes positions through unchanged and transforms texture coordinates by tex_mat, which
         * is the identity set in the constructor.
         */
        private static final String VERTEX_SHADER =
                "varying vec2 tc;\n"
                        + "attribute vec4 in_pos;\n"
                        + "attribute vec4 in_tc;\n"
                        + "uniform mat4 tex_mat;\n"
                        + "void main() {\n"
                        + "  gl_Position = in_pos;\n"
                        + "  tc = (tex_mat * in_tc).xy;\n"
                        + "}\n";
        /**
         * xUnit is one input texel wide, so the four offsets hit the centres of the four texels
         * under one output pixel. For width 640, output pixel 0 has tc.x = 0.5/160 = 2/640; the
         * offsets give 0.5, 1.5, 2.5 and 3.5 over 640, which are texels 0 to 3. Writing to an
         * RGBA8 target clamps each result to 0..1.
         */
        private static final String FRAGMENT_SHADER =
                "precision mediump float;\n"
                        + "varying vec2 tc;\n"
                        + "uniform sampler2D y_tex;\n"
                        + "uniform float nvGlPreShift;\n"
                        + "uniform float nvGlMulti;\n"
                        + "uniform float nvGlPostShift;\n"
                        + "uniform vec2 xUnit;\n"
                        + "void main() {\n"
                        + "  gl_FragColor.r = ((texture2D(y_tex, tc - 1.5 * xUnit).r + nvGlPreShift) * nvGlMulti + nvGlPostShift);\n"
                        + "  gl_FragColor.g = ((texture2D(y_tex, tc - 0.5 * xUnit).r + nvGlPreShift) * nvGlMulti + nvGlPostShift);\n"
                        + "  gl_FragColor.b = ((texture2D(y_tex, tc + 0.5 * xUnit).r + nvGlPreShift) * nvGlMulti + nvGlPostShift);\n"
                        + "  gl_FragColor.a = ((texture2D(y_tex, tc + 1.5 * xUnit).r + nvGlPreShift) * nvGlMulti + nvGlPostShift);\n"
                        + "}\n";

        /**
         * The quad rendered using the above shaders.
         */
        private static final FloatBuffer FULL_RECTANGLE_BUFFER = GlUtils.createFloatBuffer(
                new float[]{-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f});

        /**
         * Matched vertex by vertex with the quad, so the first uploaded row lands at the bottom of
         * the viewport. glReadPixels also starts from the bottom row, which keeps the row order in
         * the output buffer.
         */
        private static final FloatBuffer FULL_RECTANGLE_TEXTURE_BUFFER = GlUtils.createFloatBuffer(
                new float[]{0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f});

        /**
         * Framebuffer that renders into the output texture.
         */
        private int frameBufferId;

        /**
         * RGBA render target, viewportWidth by frameHeight pixels.
         */
        private int outTextureId;
        /**
         * A quarter of the stride, because each RGBA pixel carries four luma bytes.
         */
        private int viewportWidth;
        private int frameWidth;
        private int frameHeight;
        /**
         * Native memory of stride * height bytes that receives the readback; reused on every frame
         * and handed out as a slice.
         */
        private ByteBuffer outYByteBuffer;

        private final float[] mSTMatrix = new float[16];

        private int program;
        /**
         * Storage is specified again on every drawFrame, so its size follows the frame.
         */
        private int inYTexture;

        private int inPosLoc;
        private int inTcLoc;
        private int texMatrixLoc;
        private int xUnitLoc;
        private int nvGlPreShiftLoc;
        private int nvGlMultiLoc;
        private int nvGlPostShiftLoc;

        /**
         * Compiles the program, looks up its locations, creates the input texture with linear
         * filtering and edge clamping, and then allocates the output. A program id of 0 or less is
         * reported and then aborts construction with a NullPointerException, since throw null
         * raises one.
         */
        private GlFrameRenderer(int width, int height) {
            program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            if (program <= 0) {
                ErrorReporter.report("Error creating program");
                throw null;
            }
            getProgramLocations();
            Matrix.setIdentityM(mSTMatrix, 0);
            int[] textureIDList = new int[1];
            GLES20.glGenTextures(1, textureIDList, 0);
            inYTexture = textureIDList[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDList[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Unbinding keeps later texture calls from changing this texture.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GlUtils.checkGlesError("generate input texture");

            allocateOutputTexture(width, height);
        }

        public static void resize(GlFrameRenderer renderer, int width, int height) {
            renderer.allocateOutputTexture(width, height);
        }

        /**
         * Frees the previous texture, framebuffer and native buffer before creating new ones; on
         * the first call the ids are 0 and the buffer is null, so nothing is freed.
         */
        private void allocateOutputTexture(int width, int height) {
            if (outTextureId > 0) {
                GLES20.glDeleteTextures(1, new int[]{outTextureId}, 0);
            }

            if (frameBufferId > 0) {
                GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
            }

            if (outYByteBuffer != null) {
                JniCommon.nativeFreeByteBuffer(outYByteBuffer);
            }

            frameWidth = width;
            frameHeight = height;

            // output texture stride can not be smaller than width
            int stride = (width + 3) / 4 * 4;
            viewportWidth = stride / 4;

            // generate output texture
            outYByteBuffer = JniCommon.nativeAllocateByteBuffer(stride * height);
            int[] textureIDList = new int[1];
            GLES20.glGenTextures(1, textureIDList, 0);
            outTextureId = textureIDList[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outTextureId);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Null data reserves storage without uploading anything.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, viewportWidth, frameHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

            GlUtils.checkGlesError("generate output texture");

            // Generate framebuffer and attach the output texture
            int[] frameBufferList = new int[1];

            GLES20.glGenFramebuffers(1, frameBufferList, 0);
            frameBufferId = frameBufferList[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
            GLES20.glFramebufferTexture2D(
                    GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, outTextureId, 0);

            final int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            // On an incomplete framebuffer it logs and returns early, which skips the unbind
            // below.
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                Log2.rootTree.e("Framebuffer not complete, status: %d", status);
                return;
            }

            // restore default framebuffer
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        public static void dispose(GlFrameRenderer renderer) {
            renderer.release();
        }

        /**
         * Must run while the program is in use, because glUniform1i sets a uniform of the current
         * program. y_tex is bound to unit 0, matching glActiveTexture(GL_TEXTURE0) in drawFrame.
         * If a location is missing it reports and returns, and any location not yet looked up
         * keeps its default 0.
         */
        private void getProgramLocations() {
            GLES20.glUseProgram(program);
            GlUtils.checkGlesError("glUseProgram");

            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "y_tex"), 0);
            GlUtils.checkGlesError("Create shader");

            xUnitLoc = GLES20.glGetUniformLocation(program, "xUnit");
            texMatrixLoc = GLES20.glGetUniformLocation(program, "tex_mat");
            inPosLoc = GLES20.glGetAttribLocation(program, "in_pos");
            inTcLoc = GLES20.glGetAttribLocation(program, "in_tc");

            if (xUnitLoc == -1 || texMatrixLoc == -1 || inPosLoc == -1 || inTcLoc == -1) {
                ErrorReporter.report("Could not get attrib location of program params");
                return;
            }

            nvGlPreShiftLoc = GLES20.glGetUniformLocation(program, "nvGlPreShift");
            nvGlMultiLoc = GLES20.glGetUniformLocation(program, "nvGlMulti");
            nvGlPostShiftLoc = GLES20.glGetUniformLocation(program, "nvGlPostShift");
            if (nvGlPreShiftLoc == -1 || nvGlMultiLoc == -1 || nvGlPostShiftLoc == -1) {
                ErrorReporter.report("Could not get attrib location of nv params");
                return;
            }
        }

        /**
         * Setting program to -1 makes drawFrame refuse to run afterwards; the texture and
         * framebuffer ids are zeroed.
         */
        private void release() {
            Log2.rootTree.d("Deleting shader.");
            if (program != -1) {
                GLES20.glDeleteProgram(program);
                program = -1;
            }
            GLES20.glDeleteTextures(1, new int[]{outTextureId}, 0);
            outTextureId = 0;

            GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
            frameBufferId = 0;

            GLES20.glDeleteTextures(1, new int[]{inYTexture}, 0);
            inYTexture = 0;

            if (outYByteBuffer != null) {
                JniCommon.nativeFreeByteBuffer(outYByteBuffer);
            }
        }

        /**
         * image must hold frameWidth * frameHeight tightly packed bytes. The result is a slice of
         * outYByteBuffer with rows stride bytes apart, and the next call overwrites it.
         */
        public ByteBuffer drawFrame(
                ByteBuffer image,
                float nvGlPreShift,
                float nvGlMulti,
                float nvGlPostShift
        ) {
            // render into off-screen buffer
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
            GlUtils.checkGlesError("glBindFramebuffer");

            if (program == -1) {
                ErrorReporter.report("The program has been released");
                return null;
            }
            GLES20.glUseProgram(program);
            GlUtils.checkGlesError("glUseProgram");

            // Upload the vertex coordinates.
            GLES20.glEnableVertexAttribArray(inPosLoc);
            GLES20.glVertexAttribPointer(inPosLoc, 2, GLES20.GL_FLOAT, false, 0, FULL_RECTANGLE_BUFFER);

            // Upload the texture coordinates.
            GLES20.glEnableVertexAttribArray(inTcLoc);
            GLES20.glVertexAttribPointer(
                    inTcLoc, 2, GLES20.GL_FLOAT, false, 0, FULL_RECTANGLE_TEXTURE_BUFFER);

            // Matrix upload
            GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, mSTMatrix, 0);
            GlUtils.checkGlesError("upload coordinates and matrix");

            // One input texel in texture units, such as 1/640 for width 640.
            GLES20.glUniform2f(xUnitLoc, 1.0f / (float) frameWidth, 0.0f);

            GLES20.glUniform1f(nvGlPreShiftLoc, nvGlPreShift);
            GLES20.glUniform1f(nvGlMultiLoc, nvGlMulti);
            GLES20.glUniform1f(nvGlPostShiftLoc, nvGlPostShift);

            GlUtils.checkGlesError("upload values");

            // Bind the texture.
            image.rewind();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inYTexture);
            // Alignment 1 because input rows are frameWidth bytes, which need not be a multiple of
            // 4; afterwards it goes back to GL's default of 4.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE,
                    frameWidth, frameHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, image);
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);

            // The quarter-wide viewport matches the output texture, so each fragment writes four
            // luma values.
            GLES20.glViewport(0, 0, viewportWidth, frameHeight);
            // Draw the rectangle.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

            // Each row read is viewportWidth * 4 = stride bytes, so output rows sit stride apart,
            // the same stride that convert passes to JavaI420Buffer.wrap.
            GLES20.glReadPixels(
                    0, 0, viewportWidth, frameHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, outYByteBuffer);
            GlUtils.checkGlesError("glReadPixels");

            // restore default framebuffer
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            // clear resets the position and limit, so the slice covers the whole capacity.
            outYByteBuffer.clear();
            return outYByteBuffer.slice();
        }
    }

    private final GlFrameRenderer renderer;

    /**
     * One buffer backs both U and V. Its size stride * height / 4 equals (stride / 2) * (height /
     * 2) for even heights; 640x480 gives 76800 bytes.
     */
    private ByteBuffer emptyUVBuffer;
    private ByteBuffer emptyUPointer;
    /**
     * Duplicates have their own positions, so U and V can each be read from the start of the same
     * memory.
     */
    private ByteBuffer emptyVPionter;
    private int stride;
    private int frameWidth;
    private int frameHeight;

    /**
     * Chroma is allocated first, then the renderer builds its GL objects for the same size.
     */
    public YuvNightVisionConverter(int width, int height) {
        super();
        frameWidth = width;
        frameHeight = height;

        allocate();
        renderer = new GlFrameRenderer(frameWidth, frameHeight);
    }

    /**
     * Fills the chroma buffer by copying a 127-filled line again and again, then copies the tail
     * of the line into any remainder. For stride 644 and height 481 the size is 77441: 120 full
     * lines give 77280 bytes, leaving 161, so the line's position is set to 483 and its last 161
     * bytes are copied.
     */
    private void allocate() {
        stride = (frameWidth + 3) / 4 * 4;
        // Chroma plane filled with the neutral value 127, shared by U and V
        if (emptyUVBuffer != null) {
            JniCommon.nativeFreeByteBuffer(emptyUVBuffer);
        }

        emptyUVBuffer = JniCommon.nativeAllocateByteBuffer(stride * frameHeight / 4);

        // Temporary native line, freed once the fill is done.
        ByteBuffer fullLine = JniCommon.nativeAllocateByteBuffer(stride);
        for (int i = 0; i < fullLine.capacity(); i++) {
            fullLine.put((byte) 127);
        }

        while (emptyUVBuffer.remaining() >= stride) {
            fullLine.position(0);
            emptyUVBuffer.put(fullLine);
        }

        if (emptyUVBuffer.remaining() > 0) {
            fullLine.position(fullLine.capacity() - emptyUVBuffer.remaining());
            emptyUVBuffer.put(fullLine);
        }

        JniCommon.nativeFreeByteBuffer(fullLine);

        // Duplicates copy the current position, which is at the end after filling, so convert
        // clears them before wrapping.
        emptyUPointer = emptyUVBuffer.duplicate();
        emptyVPionter = emptyUVBuffer.duplicate();
    }

    /**
     * A change of size reallocates both the chroma and the renderer's output before drawing. The
     * result wraps converter-owned buffers with no release callback, so it is only valid until the
     * next convert or release. Chroma strides are stride / 2.
     */
    public JavaI420Buffer convert(VideoFrame.I420Buffer src, float nvGlPreShift, float nvGlMulti, float nvGlPostShift) {
        if (src.getWidth() != frameWidth || src.getHeight() != frameHeight) {
            frameWidth = src.getWidth();
            frameHeight = src.getHeight();

            allocate();

            GlFrameRenderer.resize(renderer, frameWidth, frameHeight);
        }

        // Only copies when the source rows carry padding.
        ByteBuffer inY = packRows(src.getDataY(), src.getStrideY(), frameWidth, frameHeight);
        ByteBuffer outY = renderer.drawFrame(inY, nvGlPreShift, nvGlMulti, nvGlPostShift);
        // Resets positions to 0 and limits to capacity, in case a consumer moved them on an
        // earlier frame.
        emptyUPointer.clear();
        emptyVPionter.clear();

        return JavaI420Buffer.wrap(frameWidth, frameHeight, outY, stride, emptyUPointer, stride / 2, emptyVPionter,
                stride / 2, null);
    }

    /**
     * Follows the size of the last frame given to convert.
     */
    public int getBufferHeight() {
        return frameHeight;
    }

    public int getBufferWidth() {
        return frameWidth;
    }

    /**
     * Frees the renderer's GL objects and native buffer first, then the shared chroma buffer.
     */
    public void release() {
        if (renderer != null) {
            GlFrameRenderer.dispose(renderer);
        }

        if (emptyUVBuffer != null) {
            JniCommon.nativeFreeByteBuffer(emptyUVBuffer);
        }
    }

    /**
     * No size check: buffer must be a tightly packed plane of the current frameWidth by
     * frameHeight. The raw Y plane comes back with rows stride bytes apart.
     */
    public ByteBuffer convert(ByteBuffer buffer, float nvGlPreShift, float nvGlMulti, float nvGlPostShift) {
        return renderer.drawFrame(buffer, nvGlPreShift, nvGlMulti, nvGlPostShift);
    }

    /**
     * Packs the rows of a plane tightly, so an upload sees exactly width bytes per row; a plane
     * without row padding is returned as it is.
     */
    static ByteBuffer packRows(ByteBuffer plane, int stride, int width, int height) {
        if (stride == width) {
            return plane;
        }
        // Direct memory, so GL can read it without an extra copy.
        ByteBuffer packed = ByteBuffer.allocateDirect(width * height);
        for (int row = 0; row < height; row++) {
            // Copying from a duplicate leaves the caller's position and limit untouched; with
            // stride 704 and width 642, row 2 copies bytes 1408 to 2049.
            ByteBuffer line = plane.duplicate();
            line.position(row * stride);
            line.limit(row * stride + width);
            packed.put(line);
        }
        // Returned with its position at the end; drawFrame rewinds it before the upload.
        return packed;
    }
}
