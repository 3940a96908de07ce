/*
 * Builds one GLES2 program per instance from a fixed vertex shader and a fragment shader picked by
 * two flags: an external OES sampler or a 2D one, and plain RGB output or four packed luma samples
 * per pixel. Attribute and uniform locations are looked up once in the constructor. Each draw
 * binds the texture to unit 0, uploads the texture matrix and the stored night-vision values, and
 * draws a four-vertex strip. The setters only change fields, so they take effect at the next draw.
 * Every GLES call needs a current GL context on the calling thread.
 */
package unnamed;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws a camera (OES) or RGB texture as a full quad into the current framebuffer, through the
 * night-vision grey transform when it is on: grey = (luma + preShift) * multi + postShift.
 * Used by the camera's GL renderers (PreviewRenderer, TextureFrameRenderer, GlNightVisionConverter
 * and the luma renderers).
 */
class GlTextureDrawer {
    /**
     * Positions pass straight through, and the caller's 4x4 matrix maps each texture coordinate,
     * so it can flip or rotate the sampling; only xy is kept.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 in_pos;\n"
                    + "attribute vec4 in_tc;\n"
                    + "uniform mat4 tex_mat;\n"
                    + "varying vec2 tc;\n"
                    + "void main() {\n"
                    + "  gl_Position = in_pos;\n"
                    + "  tc = (tex_mat * in_tc).xy;\n"
                    + "}\n";

    /**
     * The extension directive goes first because GLSL ES requires extensions to be declared before
     * other tokens. luma() blends with nvEnabled instead of branching: with 0 it returns y, with 1
     * the transformed value; for example y 0.1, preShift -0.05, multi 4 and postShift 0 give 0.2.
     */
    private static String fragmentShader(boolean oes, boolean lumaPacked) {
        String sampler = oes ? "samplerExternalOES" : "sampler2D";
        StringBuilder b = new StringBuilder();
        if (oes) b.append("#extension GL_OES_EGL_image_external : require\n");
        b.append("precision mediump float;\n")
                .append("varying vec2 tc;\n")
                .append("uniform ").append(sampler).append(" tex;\n")
                .append("uniform float nvPreShift;\nuniform float nvMulti;\nuniform float nvPostShift;\n")
                .append("uniform float nvEnabled;\nuniform vec2 xUnit;\n")
                .append("float luma(vec2 p) {\n")
                .append("  vec4 c = texture2D(tex, p);\n")
                .append("  float y = 0.299 * c.r + 0.587 * c.g + 0.114 * c.b;\n")
                .append("  return y * (1.0 - nvEnabled) + ((y + nvPreShift) * nvMulti + nvPostShift) * nvEnabled;\n")
                .append("}\n")
                .append("void main() {\n");
        // xUnit is one source texel wide. The four samples therefore straddle each output texel's
        // centre, so an output a quarter as wide as the source reads each source texel once.
        if (lumaPacked) {
            // Four neighbouring luma samples in r, g, b, a: reading RGBA back gives the luma plane.
            b.append("  gl_FragColor = vec4(luma(tc - 1.5 * xUnit), luma(tc - 0.5 * xUnit),"
                    + " luma(tc + 0.5 * xUnit), luma(tc + 1.5 * xUnit));\n");
        } else {
            // nvEnabled switches between the original colour and grey. Alpha is always 1.
            b.append("  vec4 c = texture2D(tex, tc);\n")
                    .append("  float g = luma(tc);\n")
                    .append("  gl_FragColor = vec4(c.rgb * (1.0 - nvEnabled) + g * nvEnabled, 1.0);\n");
        }
        return b.append("}\n").toString();
    }

    /**
     * Corners are in triangle-strip order (bottom-left, bottom-right, top-left, top-right) and
     * span clip space. The texture coordinates follow the same order over 0..1.
     */
    private static final FloatBuffer FULL_RECTANGLE = GlUtils.createFloatBuffer(
            new float[]{-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f});
    private static final FloatBuffer FULL_RECTANGLE_TEX = GlUtils.createFloatBuffer(
            new float[]{0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f});

    private final boolean oes;
    /**
     * Not final because release() sets it to 0.
     */
    private int program;
    private final int inPosLoc;
    private final int inTcLoc;
    private final int texMatLoc;
    private final int preShiftLoc;
    private final int multiLoc;
    private final int postShiftLoc;
    private final int enabledLoc;
    /**
     * This stays -1 in the RGB program, which has no xUnit uniform.
     */
    private final int xUnitLoc;
    private boolean nvOn;
    private float preShift;
    /**
     * Defaults of 0, 1 and 0 leave the luma unchanged.
     */
    private float multi = 1f;
    private float postShift;

    GlTextureDrawer(boolean oes, boolean lumaPacked) {
        this.oes = oes;
        program = GlUtils.createProgram(VERTEX_SHADER, fragmentShader(oes, lumaPacked));
        inPosLoc = GLES20.glGetAttribLocation(program, "in_pos");
        inTcLoc = GLES20.glGetAttribLocation(program, "in_tc");
        texMatLoc = GLES20.glGetUniformLocation(program, "tex_mat");
        preShiftLoc = GLES20.glGetUniformLocation(program, "nvPreShift");
        multiLoc = GLES20.glGetUniformLocation(program, "nvMulti");
        postShiftLoc = GLES20.glGetUniformLocation(program, "nvPostShift");
        enabledLoc = GLES20.glGetUniformLocation(program, "nvEnabled");
        xUnitLoc = GLES20.glGetUniformLocation(program, "xUnit");
        GlUtils.checkGlesError("GlTextureDrawer program");
    }

    /**
     * No GL call is made here, so this may be called before any draw.
     */
    void setNightVisionOn(float preShift, float multi, float postShift) {
        this.preShift = preShift;
        this.multi = multi;
        this.postShift = postShift;
        nvOn = true;
    }

    /**
     * The last values are kept for the next setNightVisionOn; nvEnabled 0 ignores them.
     */
    void setNightVisionOff() {
        nvOn = false;
    }

    /** Draws the texture over a viewport of the given size; xUnitWidth is the source width for packed luma. */
    void draw(int textureId, float[] texMatrix, int viewportWidth, int viewportHeight, int xUnitWidth) {
        // The viewport is set on every draw because callers draw into targets of different sizes.
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The texture target must match the sampler type compiled into the shader.
        int target = oes ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        GLES20.glBindTexture(target, textureId);
        // Reads 16 floats in column-major order from index 0.
        GLES20.glUniformMatrix4fv(texMatLoc, 1, false, texMatrix, 0);
        GLES20.glUniform1f(preShiftLoc, preShift);
        GLES20.glUniform1f(multiLoc, multi);
        GLES20.glUniform1f(postShiftLoc, postShift);
        GLES20.glUniform1f(enabledLoc, nvOn ? 1f : 0f);
        // Skipped when the uniform is absent or the width is 0. For example, 640 gives xUnit
        // (0.0015625, 0).
        if (xUnitLoc >= 0 && xUnitWidth > 0) {
            GLES20.glUniform2f(xUnitLoc, 1f / xUnitWidth, 0f);
        }
        // Vertex data comes from client-side buffers with two floats per vertex, tightly packed
        // (stride 0).
        GLES20.glEnableVertexAttribArray(inPosLoc);
        GLES20.glVertexAttribPointer(inPosLoc, 2, GLES20.GL_FLOAT, false, 0, FULL_RECTANGLE);
        GLES20.glEnableVertexAttribArray(inTcLoc);
        GLES20.glVertexAttribPointer(inTcLoc, 2, GLES20.GL_FLOAT, false, 0, FULL_RECTANGLE_TEX);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Arrays are disabled and the texture unbound so this state does not carry over to other
        // drawing on the same context.
        GLES20.glDisableVertexAttribArray(inPosLoc);
        GLES20.glDisableVertexAttribArray(inTcLoc);
        GLES20.glBindTexture(target, 0);
        GlUtils.checkGlesError("GlTextureDrawer draw");
    }

    void release() {
        // The guard makes a second release a no-op.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
