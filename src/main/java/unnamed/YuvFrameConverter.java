/*
 * Applies (Y + preShift) * multi + postShift to the normalized luma of I420 frames on the GPU and
 * returns a frame whose chroma planes hold a fixed value of 127. The outer converter owns an
 * offscreen EGL context and a renderer. The constructor makes the context current on the calling
 * thread before building the renderer, because the renderer compiles shaders and creates textures
 * there. Each convert uploads Y as a luminance texture, draws into a framebuffer whose RGBA pixels
 * each carry four Y samples, and reads the result back into one reused native buffer. release
 * frees the renderer first, then the context, then the chroma buffers.
 */
package unnamed;

import android.graphics.Matrix;
import android.opengl.EGL14;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.webrtc.JavaI420Buffer;
import org.webrtc.JniCommon;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;

public class YuvFrameConverter {
    /**
     * EGL contexts are current per thread, so convert and release must run on the thread that
     * constructed this object.
     */
    private final PbufferEglContext pBufferEGLSurface;
    private final GlYuvRenderer renderer;
    private final int frameWidth;
    private final int frameHeight;

    /**
     * Output Y row length: frameWidth rounded up to a multiple of 4 so each row fits whole RGBA
     * pixels; e.g. 638 gives (638 + 3) / 4 * 4 = 640.
     */
    private final int stride;

    /**
     * Constant chroma planes shared by every frame that convert returns; nothing writes to them
     * after construction.
     */
    private final ByteBuffer emptyUBuffer;
    private final ByteBuffer emptyVBuffer;

    public YuvFrameConverter(int frameWidth, int frameHeight){
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.stride = ((frameWidth + 3) / 4) * 4;

        //U、V数据全部填充127
        int numUVData = stride * frameHeight / 4;
        // Each chroma plane is (stride / 2) * (frameHeight / 2) bytes; for 640x480 that is 640 *
        // 480 / 4 = 76800.
        emptyUBuffer = JniCommon.nativeAllocateByteBuffer(numUVData);
        emptyVBuffer = JniCommon.nativeAllocateByteBuffer(numUVData);
        // Only U is filled byte by byte, which leaves its position at capacity. The clear below
        // rewinds it so the bulk put copies all of U into V, making both planes equal.
        for(int i =0;i<emptyUBuffer.capacity();i++){
            emptyUBuffer.put((byte)127);
        }
        emptyUBuffer.clear();
        emptyVBuffer.put(emptyUBuffer);


        // The context must be current before the renderer is created, since the renderer
        // constructor issues GL calls.
        pBufferEGLSurface = new PbufferEglContext();
        PbufferEglContext.makeCurrentFor(pBufferEGLSurface);
        renderer = new GlYuvRenderer(this.frameWidth,this.frameHeight);
    }

    /**
     * The renderer goes first because its GL deletions need this context still current. Any frame
     * returned by convert views the chroma buffers freed here, so it must not be used after this
     * call.
     */
    public void release(){
        if(renderer != null){
            renderer.release();
        }
        if(pBufferEGLSurface != null){
            pBufferEGLSurface.release();
        }
        if(emptyUBuffer != null){
            JniCommon.nativeFreeByteBuffer(emptyUBuffer);
        }
        if(emptyVBuffer != null){
            JniCommon.nativeFreeByteBuffer(emptyVBuffer);
        }

    }
    /**
     * The Y plane is passed through packRows with its source stride, frameWidth and frameHeight
     * before upload. The result shares the renderer's single output buffer and the shared chroma
     * planes, so the next convert overwrites its Y data. Consume or copy it before then. No
     * release callback is passed, so the storage stays owned by this converter.
     */
    public VideoFrame.I420Buffer convert(VideoFrame.I420Buffer i420Buffer,float preShift, float multi,float postShift ){
        ByteBuffer yBuffer = YuvNightVisionConverter.packRows(i420Buffer.getDataY(), i420Buffer.getStrideY(), frameWidth, frameHeight);
        ByteBuffer outYBuffer = renderer.drawFrame(yBuffer, preShift, multi, postShift);//获取处理后的Y缓冲区

        // slice starts at the current position, so positions are reset to give each chroma view
        // the full plane.
        emptyUBuffer.clear();
        emptyVBuffer.clear();

        //souce Y width/height:frameWidth,frameHeight,stride:stride
        //source:U/V stride：stride/2
        return JavaI420Buffer.wrap(frameWidth, frameHeight, outYBuffer, stride,
                emptyUBuffer.slice(), stride / 2,
                emptyVBuffer.slice(), stride / 2,
                null);
    }
    /**
     * Skips row packing, so yBuffer must already hold frameWidth * frameHeight tightly packed
     * bytes. The returned buffer is the renderer's reused output, as in the other overload.
     */
    public ByteBuffer convert(ByteBuffer yBuffer,float preShift, float multi,float postShift ){
        ByteBuffer outYBuffer = renderer.drawFrame(yBuffer, preShift, multi, postShift);//获取处理后的Y缓冲区
        return outYBuffer;
    }
    public int getBufferHeight() {
        return frameHeight;
    }

    public int getBufferWidth() {
        return frameWidth;
    }



    /**
     * Packs four horizontally adjacent Y samples into each RGBA output pixel. The render target is
     * therefore a quarter of the aligned width, and glReadPixels returns Y bytes directly in row
     * order.
     */
    public static class GlYuvRenderer {
        /**
         * A full-viewport quad drawn as a triangle strip. With the paired texture coordinates, the
         * bottom-left corner maps to (0,0), so readback row 0 matches uploaded row 0 with no
         * vertical flip.
         */
        private static final FloatBuffer FULL_RECTANGLE_BUFFER =
                GlUtils.createFloatBuffer(new float[]{-1.0F, -1.0F,
                        1.0F, -1.0F,
                        -1.0F, 1.0F,
                        1.0F, 1.0F});
        private static final FloatBuffer FULL_RECTANGLE_TEXTURE_BUFFER =
                GlUtils.createFloatBuffer(new float[]{0.0F,
                        0.0F, 1.0F,
                        0.0F, 0.0F,
                        1.0F, 1.0F,
                        1.0F});
        private static final String VERTEX_SHADER = "varying vec2 tc;\n" +
                "attribute vec4 in_pos;\n" +
                "attribute vec4 in_tc;\n" +
                "uniform mat4 tex_mat;\n" +
                "void main() {\n" +
                "  gl_Position = in_pos;\n" +
                "  tc = (tex_mat * in_tc).xy;\n" +
                "}\n";
        /**
         * For an output pixel centre tc, the taps at -1.5, -0.5, +0.5 and +1.5 texel widths land
         * on the centres of the four source texels it covers when frameWidth is a multiple of 4,
         * so linear filtering returns them unblended. E.g. at width 640, output pixel 0 has tc.x =
         * 2/640 and taps texels 0 to 3. Results outside 0..1 are clamped by the unsigned byte
         * target; with preShift -0.1, multi 2 and postShift 0, Y 0.5 becomes 0.8, about byte 204.
         */
        private static final String FRAGMENT_SHADER = "precision mediump float;\n" +
                "varying vec2 tc;\n" +
                "uniform sampler2D y_tex;\n" +
                "uniform float nvGlPreShift;\n" +
                "uniform float nvGlMulti;\n" +
                "uniform float nvGlPostShift;\n" +
                "uniform vec2 xUnit;\n" +
                "void main() {\n" +
                "  gl_FragColor.r = ((texture2D(y_tex, tc - 1.5 * xUnit).r + nvGlPreShift) * nvGlMulti + nvGlPostShift);\n" +
                "  gl_FragColor.g = ((texture2D(y_tex, tc - 0.5 * xUnit).r + nvGlPreShift) * nvGlMulti + nvGlPostShift);\n" +
                "  gl_FragColor.b = ((texture2D(y_tex, tc + 0.5 * xUnit).r + nvGlPreShift) * nvGlMulti + nvGlPostShift);\n" +
                "  gl_FragColor.a = ((texture2D(y_tex, tc + 1.5 * xUnit).r + nvGlPreShift) * nvGlMulti + nvGlPostShift);\n" +
                "}\n";
        /**
         * Rebuilt from mTransformMatrix on each draw. That Matrix stays identity here, so tex_mat
         * leaves texture coordinates unchanged.
         */
        private float[] mSTMatrix = new float[16];
        private final int frameWidth;
        private final int frameHeight;
        /**
         * Render-target width in RGBA pixels, the aligned width divided by 4; e.g. 640 gives 160.
         */
        private final int viewportWidth;
        private int xUnitLoc;
        private int nvGlPreShiftLoc;
        private int nvGlMultiLoc;
        private int nvGlPostShiftLoc;
        private int texMatrixLoc;
        private int inPosLoc;
        private int inTcLoc;
        private int program;
        /**
         * Receives viewportWidth * 4 * frameHeight bytes per draw, which equals the aligned width
         * times frameHeight: one Y plane at stride width.
         */
        private final ByteBuffer outYByteBuffer;
        private Matrix mTransformMatrix;

        private int inYTexture;
        private int outTextureId;
        private int frameBufferId;



        public static void releaseFor(GlYuvRenderer renderer) {
            renderer.release();
        }

        /**
         * Binds sampler y_tex to texture unit 0, the unit drawFrame uses. Missing locations are
         * only reported, and GL ignores later uploads to location -1.
         */
        private void getProgramLocations() {
            GLES20.glUseProgram(this.program);
            GlUtils.checkGlesError("glUseProgram");
            GLES20.glUniform1i(GLES20.glGetUniformLocation(this.program, "y_tex"), 0);
            this.xUnitLoc = GLES20.glGetUniformLocation(this.program, "xUnit");
            this.texMatrixLoc = GLES20.glGetUniformLocation(this.program, "tex_mat");
            this.inPosLoc = GLES20.glGetAttribLocation(this.program, "in_pos");
            this.inTcLoc = GLES20.glGetAttribLocation(this.program, "in_tc");
            if (this.xUnitLoc != -1 && this.texMatrixLoc != -1 && this.inPosLoc != -1 && this.inTcLoc != -1) {
                this.nvGlMultiLoc = GLES20.glGetUniformLocation(this.program, "nvGlMulti");
                this.nvGlPreShiftLoc = GLES20.glGetUniformLocation(this.program, "nvGlPreShift");
                this.nvGlPostShiftLoc = GLES20.glGetUniformLocation(this.program, "nvGlPostShift");
                if (this.nvGlMultiLoc != -1 && this.nvGlPreShiftLoc != -1 && this.nvGlPostShiftLoc != -1) {
                    GlUtils.checkGlesError("After get locations");
                } else {
                    ErrorReporter.report("Could not get attrib of nv location");
                }
            } else {
                ErrorReporter.report("Could not get attrib location of program params");
            }
        }

        /**
         * Needs the owning EGL context current on this thread. Each name is zeroed after deletion,
         * and GL ignores deleting name 0.
         */
        private void release() {
            Log2.rootTree.d("Deleting shader.");
            if (this.program > 0) {
                GLES20.glDeleteProgram(this.program);
                this.program = 0;
            }
            int[] textures = new int[1];
            textures[0] = outTextureId;
            GLES20.glDeleteTextures(1, textures, 0);
            this.outTextureId = 0;
            textures[0] = frameBufferId;
            GLES20.glDeleteFramebuffers(1, textures, 0);
            this.frameBufferId = 0;
            textures[0] = this.inYTexture;
            GLES20.glDeleteTextures(1, textures, 0);
            this.inYTexture = 0;
            ByteBuffer outYByteBuffer = this.outYByteBuffer;
            if (outYByteBuffer != null) {
                JniCommon.nativeFreeByteBuffer(outYByteBuffer);
            }
        }

        /**
         * Private, so only the enclosing converter builds it, after making its context current.
         */
        private GlYuvRenderer(int frameWidth, int frameHeight) {
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;

            //宽度对齐到4的倍数，每个输出像素的RGBA打包4个Y值
            int adjustedWidth = ((frameWidth + 3) / 4) * 4;
            this.viewportWidth = adjustedWidth / 4;
            this.program = GlUtils.createProgram("varying vec2 tc;\nattribute vec4 in_pos;\nattribute vec4 in_tc;\nuniform mat4 tex_mat;\nvoid main() {\n  gl_Position = in_pos;\n  tc = (tex_mat * in_tc).xy;\n}\n", "precision mediump float;\nvarying vec2 tc;\nuniform sampler2D y_tex;\nuniform float nvGlPreShift;\nuniform float nvGlMulti;\nuniform float nvGlPostShift;\nuniform vec2 xUnit;\nvoid main() {\n  gl_FragColor.r = ((texture2D(y_tex, tc - 1.5 * xUnit).r + nvGlPreShift) * nvGlMulti + nvGlPostShift);\n  gl_FragColor.g = ((texture2D(y_tex, tc - 0.5 * xUnit).r + nvGlPreShift) * nvGlMulti + nvGlPostShift);\n  gl_FragColor.b = ((texture2D(y_tex, tc + 0.5 * xUnit).r + nvGlPreShift) * nvGlMulti + nvGlPostShift);\n  gl_FragColor.a = ((texture2D(y_tex, tc + 1.5 * xUnit).r + nvGlPreShift) * nvGlMulti + nvGlPostShift);\n}\n");
            // createProgram yields 0 on failure. throw null raises a NullPointerException after
            // the report.
            if (this.program == 0) {
                ErrorReporter.report("Error creating program");
                throw null;
            }

            this.getProgramLocations();

            // Sized for the readback described at the field.
            this.outYByteBuffer = JniCommon.nativeAllocateByteBuffer(adjustedWidth * frameHeight);

            this.mTransformMatrix = new Matrix();
            int[] textures = new int[1];


            // Input texture for the Y plane. Its storage is respecified with fresh data on every
            // draw.
            GLES20.glGenTextures(1, textures, 0);
            this.inYTexture = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.inYTexture);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GlUtils.checkGlesError("generateTexture");




            // frame buffer
            int[] textures2 = new int[1];
            // Colour attachment for the framebuffer, allocated once below at viewportWidth x
            // frameHeight RGBA with no initial data.
            GLES20.glGenTextures(1, textures2, 0);
            this.outTextureId = textures2[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.outTextureId);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GlUtils.checkGlesError("generateTexture");

            int[] frameBuffers = new int[1];
            GLES20.glGenFramebuffers(1, frameBuffers, 0);
            this.frameBufferId = frameBuffers[0];
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.outTextureId);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.viewportWidth, this.frameHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GlUtils.checkGlesError("GlTextureFrameBuffer setSize");
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBufferId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.outTextureId, 0);
            // An incomplete framebuffer aborts construction with a NullPointerException after the
            // report.
            int fbStatus = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if (fbStatus != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                ErrorReporter.report("Framebuffer not complete, status: " + fbStatus);
                throw null;
            }

            // Restores the default framebuffer; drawFrame rebinds this one for each draw.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        /**
         * Binds the framebuffer, uploads Y, draws one quad with the given coefficients, and reads
         * the packed result back. All four steps run on the current thread's context.
         */
        public ByteBuffer drawFrame(ByteBuffer srcY, float preShift, float multi, float postShift) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBufferId);
            GlUtils.checkGlesError("glBindFramebuffer");


            // glTexImage2D reads from the buffer's position, so a buffer already read to its end
            // would otherwise upload from past the data.
            srcY.rewind();

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.inYTexture);
            // Alignment 1 lets rows of any width be read tightly packed. The default of 4 would
            // expect each row padded, e.g. 638 bytes read as 640.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, this.frameWidth, this.frameHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, srcY);// 此处仅包含了Y的内容

            this.mSTMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(this.mTransformMatrix);
            if (this.program > 0) {
                GLES20.glUseProgram(this.program);
                GlUtils.checkGlesError("glUseProgram");
                GLES20.glEnableVertexAttribArray(this.inPosLoc);
                GLES20.glVertexAttribPointer(this.inPosLoc, 2, GLES20.GL_FLOAT, false, 0, FULL_RECTANGLE_BUFFER);
                GLES20.glEnableVertexAttribArray(this.inTcLoc);
                GLES20.glVertexAttribPointer(this.inTcLoc, 2, GLES20.GL_FLOAT, false, 0, FULL_RECTANGLE_TEXTURE_BUFFER);
                GLES20.glUniformMatrix4fv(this.texMatrixLoc, 1, false, this.mSTMatrix, 0);
                GlUtils.checkGlesError("upload coordinates and matrix");

                // One source texel in texture coordinates, used to space the four shader taps.
                GLES20.glUniform2f(this.xUnitLoc, 1.0F / this.frameWidth, 0.0F);
                GLES20.glUniform1f(this.nvGlPreShiftLoc, preShift);
                GLES20.glUniform1f(this.nvGlMultiLoc, multi);
                GLES20.glUniform1f(this.nvGlPostShiftLoc, postShift);
                GlUtils.checkGlesError("upload values");

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.inYTexture);
                // The viewport covers the whole attachment, so each fragment produces exactly one
                // packed output pixel.
                GLES20.glViewport(0, 0, this.viewportWidth, this.frameHeight);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                // Reads from the framebuffer still bound, after the texture unbind, into the
                // reused output buffer.
                GLES20.glReadPixels(0, 0, this.viewportWidth, this.frameHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.outYByteBuffer);
                GlUtils.checkGlesError("glReadPixels");
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

                // clear resets position and limit so the slice spans the whole capacity. The slice
                // shares content with outYByteBuffer, so the next draw overwrites what callers
                // hold.
                this.outYByteBuffer.clear();
                return this.outYByteBuffer.slice();
            } else {
                // Reached once release has zeroed program; callers then get null instead of a
                // buffer.
                ErrorReporter.report("The program has been released");
                return null;
            }
        }




    }

    /**
     * Offscreen EGL 1.0 context with a 1x1 pixel buffer surface. The surface only lets the context
     * be made current; all drawing goes to the renderer's framebuffer.
     */
    public static class PbufferEglContext {
        private final EGL10 egl;
        private final EGLContext ctx;
        private final EGLSurface surf;
        private final EGLDisplay dpy;

        public static void makeCurrentFor(PbufferEglContext activeContext) {
            activeContext.makeCurrent();
        }

        public static void releaseFor(PbufferEglContext releaseContext) {
            releaseContext.release();
        }

        private PbufferEglContext() {
            this.egl = (EGL10)EGLContext.getEGL();
            this.dpy = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (this.dpy == EGL10.EGL_NO_DISPLAY) {
                ErrorReporter.report("Unable to get EGL10 display: 0x" + Integer.toHexString(this.egl.eglGetError()));
                throw null;
            } else {
                int[] version = new int[2];
                if (!this.egl.eglInitialize(this.dpy, version)) {
                    ErrorReporter.report("Unable to initialize EGL10: 0x" + Integer.toHexString(this.egl.eglGetError()));
                    throw null;
                } else {
                    // Requests an RGB colour buffer on the main layer, pbuffer-capable and ES 2
                    // renderable. Only the first matching config is asked for.
                    int[] configAttributes = new int[]{EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER, EGL10.EGL_LEVEL, 0, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
                    EGLConfig[] configs = new EGLConfig[1];
                    int[] numConfigs = new int[1];
                    if (!this.egl.eglChooseConfig(this.dpy, configAttributes, configs, 1, numConfigs)) {
                        ErrorReporter.report("eglChooseConfig failed: 0x" + Integer.toHexString(this.egl.eglGetError()));
                        throw null;
                    } else if (numConfigs[0] <= 0) {
                        ErrorReporter.report("Unable to find any matching EGL config");
                        throw null;
                    } else {
                        EGLConfig config = configs[0];
                        if (config == null) {
                            ErrorReporter.report("eglChooseConfig returned null");
                            throw null;
                        } else {
                            int[] surfaceAttribs = new int[]{EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE};
                            this.surf = this.egl.eglCreatePbufferSurface(this.dpy, config, surfaceAttribs);
                            if (this.surf == EGL10.EGL_NO_SURFACE) {
                                ErrorReporter.report("Failed to create pixel buffer surface with size 1x1: 0x" + Integer.toHexString(this.egl.eglGetError()));
                                throw null;
                            } else {
                                // Client version 2 matches the GLES20 calls and the shader syntax
                                // the renderer uses.
                                int[] contextAttributes = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
                                EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
                                this.ctx = this.egl.eglCreateContext(this.dpy, config, eglContext, contextAttributes);
                                // EGL_NO_CONTEXT is how eglCreateContext signals failure.
                                if (this.ctx == eglContext) {
                                    ErrorReporter.report("Failed to create EGL context: 0x" + Integer.toHexString(this.egl.eglGetError()));
                                    throw null;
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Binds context and surface to the calling thread. Failure is only reported, so later GL
         * calls would run without this context.
         */
        private void makeCurrent() {
            if (!this.egl.eglMakeCurrent(this.dpy, this.surf, this.surf, this.ctx)) {
                ErrorReporter.report("eglMakeCurrent failed");
            }
        }


        /**
         * Unbinds first because EGL defers destroying a context that is still current. The display
         * connection is terminated last.
         */
        private void release() {
            this.egl.eglMakeCurrent(this.dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            this.egl.eglDestroySurface(this.dpy, this.surf);
            this.egl.eglDestroyContext(this.dpy, this.ctx);
            this.egl.eglTerminate(this.dpy);
        }
    }


}
