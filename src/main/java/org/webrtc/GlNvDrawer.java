/*
 * Draws video frames with a fragment shader that can replace each pixel with a shifted, scaled
 * grey value. The callbacks look up the four uniform locations when a shader is built. Before each
 * draw they copy the current settings from the static VideoCapturer.nightVisionValues into those
 * uniforms, so changes show on the next frame.
 */
package org.webrtc;

import android.opengl.GLES20;

public class GlNvDrawer extends GlGenericDrawer {

    /**
     * nvEnabled works as a blend factor: 0.0 keeps the sampled RGB, and 1.0 writes (grey +
     * preShift) * multi + postShift to all three channels. For example, grey 0.2, preShift 0.1,
     * multi 2 and postShift 0 give 0.6.
     */
    private static final String FRAGMENT_SHADER = "uniform float nvGlPreShift;\n"
            + "uniform float nvGlMulti;\n"
            + "uniform float nvGlPostShift;\n"
            + "uniform float nvEnabled;\n"
            + "\n"
            + "void main() {\n"
            + "  vec4 sample = sample(tc);\n"
            + "  float grey = 0.299 * sample.r + 0.587 * sample.g + 0.114 * sample.b;\n"
            + "  grey = (grey + nvGlPreShift) * nvGlMulti + nvGlPostShift;\n"
            + "  gl_FragColor = vec4(sample.rgb * (1.0 - nvEnabled) + (grey * nvEnabled), 1.0);\n"
            + "}\n";

    public GlNvDrawer() {
        super(FRAGMENT_SHADER, new ShaderCallbacks());
    }

    private static class ShaderCallbacks implements GlGenericDrawer.ShaderCallbacks {

        /**
         * These locations belong to one shader program, so onNewShader must run before
         * onPrepareShader uses them.
         */
        private int nvGlPreShiftLoc;
        private int nvGlMultiLoc;
        private int nvGlPostShiftLoc;
        private int nvEnabledLoc;

        @Override
        public void onNewShader(GlShader shader) {
            nvGlPreShiftLoc = shader.getUniformLocation("nvGlPreShift");
            nvGlMultiLoc = shader.getUniformLocation("nvGlMulti");
            nvGlPostShiftLoc = shader.getUniformLocation("nvGlPostShift");
            nvEnabledLoc = shader.getUniformLocation("nvEnabled");
        }

        @Override
        public void onPrepareShader(GlShader shader, float[] texMatrix,
                                    int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
            // Holding the reference in a local makes all four uniforms read from the same settings
            // object.
            VideoCapturer.NightVisionValues nightVisionValues = VideoCapturer.nightVisionValues;
            GLES20.glUniform1f(nvGlPreShiftLoc, nightVisionValues.preShift);
            GLES20.glUniform1f(nvGlMultiLoc, nightVisionValues.multi);
            GLES20.glUniform1f(nvGlPostShiftLoc, nightVisionValues.postShift);
            // Mapping the boolean to 1.0 or 0.0 gives the shader's all-or-nothing blend.
            GLES20.glUniform1f(nvEnabledLoc, nightVisionValues.nvOn ? 1.0f : 0.0f);
        }
    }
}
