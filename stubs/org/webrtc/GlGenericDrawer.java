// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import java.nio.FloatBuffer;

/** Draws a texture with a fragment shader built around a generic "sample(tc)" source. */
public class GlGenericDrawer implements RendererCommon.GlDrawer {
    public interface ShaderCallbacks {
        void onNewShader(GlShader shader);

        void onPrepareShader(GlShader shader, float[] texMatrix, int frameWidth, int frameHeight,
                int viewportWidth, int viewportHeight);
    }

    enum ShaderType { OES, RGB, YUV }

    private static final String DEFAULT_VERTEX_SHADER_STRING = "varying vec2 tc;\n"
            + "attribute vec4 in_pos;\n"
            + "attribute vec4 in_tc;\n"
            + "uniform mat4 tex_mat;\n"
            + "void main() {\n"
            + "  gl_Position = in_pos;\n"
            + "  tc = (tex_mat * in_tc).xy;\n"
            + "}\n";

    private static final FloatBuffer FULL_RECTANGLE_BUFFER =
            GlUtil.createFloatBuffer(new float[] {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f});
    private static final FloatBuffer FULL_RECTANGLE_TEXTURE_BUFFER =
            GlUtil.createFloatBuffer(new float[] {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f});

    private final String genericFragmentSource;
    private final String vertexShader;
    private final ShaderCallbacks shaderCallbacks;
    private ShaderType currentShaderType;
    private GlShader currentShader;

    public GlGenericDrawer(String genericFragmentSource, ShaderCallbacks shaderCallbacks) {
        this(DEFAULT_VERTEX_SHADER_STRING, genericFragmentSource, shaderCallbacks);
    }

    public GlGenericDrawer(String vertexShader, String genericFragmentSource, ShaderCallbacks shaderCallbacks) {
        this.vertexShader = vertexShader;
        this.genericFragmentSource = genericFragmentSource;
        this.shaderCallbacks = shaderCallbacks;
    }

    static String createFragmentShaderString(String genericFragmentSource, ShaderType shaderType) {
        final StringBuilder stringBuilder = new StringBuilder();
        if (shaderType == ShaderType.OES) {
            stringBuilder.append("#extension GL_OES_EGL_image_external : require\n");
        }
        stringBuilder.append("precision mediump float;\n");
        stringBuilder.append("varying vec2 tc;\n");
        if (shaderType == ShaderType.YUV) {
            stringBuilder.append("uniform sampler2D y_tex;\nuniform sampler2D u_tex;\nuniform sampler2D v_tex;\n");
            stringBuilder.append("vec4 sample(vec2 p) {\n"
                    + "  float y = texture2D(y_tex, p).r * 1.16438;\n"
                    + "  float u = texture2D(u_tex, p).r;\n"
                    + "  float v = texture2D(v_tex, p).r;\n"
                    + "  return vec4(y + 1.59603 * v - 0.874202,\n"
                    + "    y - 0.391762 * u - 0.812968 * v + 0.531668,\n"
                    + "    y + 2.01723 * u - 1.08563, 1);\n"
                    + "}\n");
            stringBuilder.append(genericFragmentSource);
        } else {
            final String samplerName = shaderType == ShaderType.OES ? "samplerExternalOES" : "sampler2D";
            stringBuilder.append("uniform ").append(samplerName).append(" tex;\n");
            stringBuilder.append(genericFragmentSource.replace("sample(", "texture2D(tex, "));
        }
        return stringBuilder.toString();
    }

    @Override
    public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
            int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        prepareShader(ShaderType.OES, texMatrix, frameWidth, frameHeight, viewportWidth, viewportHeight);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    @Override
    public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight,
            int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        prepareShader(ShaderType.RGB, texMatrix, frameWidth, frameHeight, viewportWidth, viewportHeight);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight,
            int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        prepareShader(ShaderType.YUV, texMatrix, frameWidth, frameHeight, viewportWidth, viewportHeight);
        for (int i = 0; i < 3; ++i) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
        }
        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        // The three textures stay bound after drawing, whereas WebRTC's drawer unbinds each one
        // afterwards.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void prepareShader(ShaderType shaderType, float[] texMatrix, int frameWidth, int frameHeight,
            int viewportWidth, int viewportHeight) {
        if (shaderType != currentShaderType) {
            if (currentShader != null) currentShader.release();
            currentShaderType = shaderType;
            // No GL error check follows building the shader, whereas WebRTC's drawer throws when
            // GL reports an error at this point.
            currentShader = new GlShader(vertexShader, createFragmentShaderString(genericFragmentSource, shaderType));
            currentShader.useProgram();
            if (shaderType == ShaderType.YUV) {
                GLES20.glUniform1i(currentShader.getUniformLocation("y_tex"), 0);
                GLES20.glUniform1i(currentShader.getUniformLocation("u_tex"), 1);
                GLES20.glUniform1i(currentShader.getUniformLocation("v_tex"), 2);
            } else {
                GLES20.glUniform1i(currentShader.getUniformLocation("tex"), 0);
            }
            shaderCallbacks.onNewShader(currentShader);
        }
        currentShader.useProgram();
        currentShader.setVertexAttribArray("in_pos", 2, FULL_RECTANGLE_BUFFER);
        currentShader.setVertexAttribArray("in_tc", 2, FULL_RECTANGLE_TEXTURE_BUFFER);
        GLES20.glUniformMatrix4fv(currentShader.getUniformLocation("tex_mat"), 1, false, texMatrix, 0);
        shaderCallbacks.onPrepareShader(currentShader, texMatrix, frameWidth, frameHeight, viewportWidth, viewportHeight);
    }

    @Override
    public void release() {
        if (currentShader != null) {
            currentShader.release();
            currentShader = null;
            currentShaderType = null;
        }
    }
}
