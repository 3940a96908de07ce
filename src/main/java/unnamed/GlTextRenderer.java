/*
 * Paints a string into an ARGB bitmap and uploads it as a GL texture. It then draws that texture
 * as a quad positioned in pixel coordinates. The caller calls begin with a projection matrix, then
 * drawR any number of times, then end, and finally release when done. uploadedText caches the
 * texture contents, so the text is painted and uploaded again only when the string changes or when
 * setScale, setColor or setSpace has cleared the cache. Every GL call needs the context current on
 * the calling thread.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;

import org.webrtc.RendererCommon;

/**
 * Draws a line of text (the timestamp) into the current GL framebuffer: the text is painted into
 * a bitmap, uploaded as a texture and drawn as a quad in the bottom right corner of a w x h frame,
 * turned by the frame rotation.
 */
public class GlTextRenderer {
    private static final String VERTEX_SHADER =
            "uniform mat4 vp;\n"
                    + "uniform mat4 tex_mat;\n"
                    + "attribute vec4 in_pos;\n"
                    + "attribute vec4 in_tc;\n"
                    + "varying vec2 tc;\n"
                    + "void main() {\n"
                    + "  gl_Position = vp * in_pos;\n"
                    + "  tc = (tex_mat * in_tc).xy;\n"
                    + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying vec2 tc;\n"
                    + "uniform sampler2D tex;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(tex, tc);\n"
                    + "}\n";
    /**
     * Texture coordinates, listed in the same vertex order as the quad built in drawR. The bottom
     * edge y0 gets v = 1 and the top edge gets v = 0, so the bitmap's first row lands at the top
     * of the quad.
     */
    private static final FloatBuffer QUAD_TEX = GlUtils.createFloatBuffer(
            new float[]{0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f});

    private final int textSize;
    private float scale = 1f;
    private int color = Color.WHITE;
    private int space;
    private int program;
    private int textureId;
    /**
     * The string currently held in the texture. Null forces the next drawR to upload again.
     */
    private String uploadedText;
    private int textWidth;
    private int textHeight;
    private float[] vpMatrix;
    /**
     * Starts as the identity and is applied to in_tc in the vertex shader, so by default the
     * texture is sampled unchanged.
     */
    private float[] transformMatrix = PreviewRenderer.identity();

    public GlTextRenderer(int textSize) {
        this.textSize = textSize;
    }

    private static Paint paint(float size) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(size);
        return p;
    }

    /** Width in pixels of text at the size, with space pixels between the characters. */
    public static int getTextLength(String text, int size, int space) {
        if (text == null || text.isEmpty()) return 0;
        // The space value is added once per gap between characters, so "12:30" with space 2 adds 8
        // pixels to the measured width.
        return Math.round(paint(size).measureText(text)) + space * (text.length() - 1);
    }

    /** An orthographic projection of a w x h frame in pixels. */
    public static void precomputeVPMatrix(float[] matrix, int width, int height) {
        android.opengl.Matrix.orthoM(matrix, 0, 0, width, 0, height, -1, 1);
    }

    public int getTextSize() {
        return textSize;
    }

    public void setScale(float scale) {
        this.scale = scale;
        // Clearing the cache makes the next drawR paint the bitmap again at the new scale.
        uploadedText = null;
    }

    public void setColor(int color) {
        this.color = color;
        uploadedText = null;
    }

    public void setSpace(int space) {
        this.space = space;
        uploadedText = null;
    }

    public void setTransformMatrix(android.graphics.Matrix matrix) {
        transformMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(matrix);
    }

    /**
     * drawR returns early until this has stored a matrix. The program is compiled only on the
     * first call.
     */
    public void begin(float[] vpMatrix) {
        this.vpMatrix = vpMatrix;
        if (program == 0) {
            program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        }
        // Alpha blending lets the transparent bitmap pixels around the glyphs leave the frame
        // beneath visible.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    private void upload(String text) {
        Paint p = paint(textSize * scale);
        p.setColor(color);
        Paint.FontMetrics fm = p.getFontMetrics();
        // The max with 1 keeps the bitmap at least 1x1, because Bitmap.createBitmap rejects zero
        // sizes. Empty text therefore still produces a valid texture.
        textWidth = Math.max(1, getTextLength(text, Math.round(textSize * scale), space));
        // The ascent is negative, so the height runs from the top of the ascent down to the bottom
        // of the descent.
        textHeight = Math.max(1, Math.round(fm.descent - fm.ascent));
        Bitmap bitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float x = 0;
        // Each character is drawn separately so that space pixels sit between characters, matching
        // getTextLength. A baseline at -ascent puts the ascent's top on row 0.
        for (int i = 0; i < text.length(); i++) {
            String c = text.substring(i, i + 1);
            canvas.drawText(c, x, -fm.ascent, p);
            x += p.measureText(c) + space;
        }
        // The texture name is created once. Later uploads replace its image.
        if (textureId == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // texImage2D has already copied the pixels to GL, so the bitmap can be freed here.
        bitmap.recycle();
        uploadedText = text;
    }

    /**
     * Draws text at the bottom right corner of a w x h frame, gap pixels from the edges, turned so
     * it reads upright in a frame shown with the given rotation.
     */
    public void drawR(String text, int width, int height, int gap, int rotation) {
        if (text == null || vpMatrix == null) return;
        if (!text.equals(uploadedText)) upload(text);
        float x0, y0, x1, y1;
        // Normalises the rotation into 0..359, so -90 becomes 270. Any value other than 90, 180 or
        // 270 falls to the default layout.
        switch (((rotation % 360) + 360) % 360) {
            // For 90 and 270 the text runs along y, so textHeight spans x and textWidth spans y.
            case 90:
                x0 = width - gap - textHeight; x1 = width - gap; y0 = height - gap - textWidth; y1 = height - gap;
                break;
            case 180:
                x0 = gap; x1 = gap + textWidth; y0 = height - gap - textHeight; y1 = height - gap;
                break;
            case 270:
                x0 = gap; x1 = gap + textHeight; y0 = gap; y1 = gap + textWidth;
                break;
            default:
                // y is measured from the bottom because the projection has bottom 0. With width
                // 640, gap 10, textWidth 100 and textHeight 20, this gives x 530..630 and y
                // 10..30.
                x0 = width - gap - textWidth; x1 = width - gap; y0 = gap; y1 = gap + textHeight;
                break;
        }
        // Triangle-strip order: bottom-left, bottom-right, top-left, top-right, pairing with
        // QUAD_TEX.
        float[] quad = {x0, y0, x1, y0, x0, y1, x1, y1};
        GLES20.glUseProgram(program);
        int posLoc = GLES20.glGetAttribLocation(program, "in_pos");
        int tcLoc = GLES20.glGetAttribLocation(program, "in_tc");
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "vp"), 1, false, vpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "tex_mat"), 1, false, transformMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glEnableVertexAttribArray(posLoc);
        // A fresh buffer is built on every draw because the corners depend on the size and
        // rotation.
        GLES20.glVertexAttribPointer(posLoc, 2, GLES20.GL_FLOAT, false, 0, GlUtils.createFloatBuffer(quad));
        GLES20.glEnableVertexAttribArray(tcLoc);
        GLES20.glVertexAttribPointer(tcLoc, 2, GLES20.GL_FLOAT, false, 0, QUAD_TEX);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(posLoc);
        GLES20.glDisableVertexAttribArray(tcLoc);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void end() {
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Zeroing the ids lets a later begin compile a new program and a later upload create a new
     * texture.
     */
    public void release() {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        uploadedText = null;
    }
}
