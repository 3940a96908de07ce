/*
 * Stamps a line of text into the Y, U and V planes of a WebRTC I420 frame by alpha-blending glyphs
 * rendered ahead of time. setFontSize, which the constructor calls, renders every printable ASCII
 * glyph once into a full-size strip for luma and a half-size copy for chroma, and records each
 * glyph's even width and x offset. writeTextR picks an anchor near a frame corner for a rotation,
 * and writeText sends the work to one of four loops that copy glyph rows or columns into the
 * planes in the matching orientation. setColor sets the blend colour as limited-range YUV, and
 * every drawing call on one instance shares the same scratch arrays and fields.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.webrtc.VideoFrame;

public class YuvTextRenderer {
    private static final int CHAR_START = 32;
    private static final int CHAR_END = 126;
    /**
     * 95 cached glyphs, codes 32 through 126 inclusive.
     */
    private static final int CHAR_CNT = (CHAR_END - CHAR_START + 1);
    /**
     * Any char outside 32..126 is drawn and measured as index 0, the space glyph.
     */
    private static final int CHAR_UNKNOWN_INDEX = 0;

    /**
     * Extra luma pixels between adjacent characters; the chroma loops use half of it.
     */
    private int spaceBetweenChars = 0;

    /**
     * All 95 glyphs side by side, white on black, with height ceil(bottom - top); glyph i starts
     * at charXPos[i].
     */
    private Bitmap charsBitmap;
    /**
     * Half-size filtered copy of charsBitmap, read as coverage for the U and V planes, which have
     * half the resolution in both directions.
     */
    private Bitmap smallBitmap;

    private Paint.FontMetrics fontMetrics;

    /**
     * Every width is even, so every offset is a sum of evens and halves exactly when indexing
     * smallBitmap.
     */
    private int charWidths[];
    private int charXPos[];

    private byte yColor = (byte)0xEB; // white in limited-range YUV
    /**
     * 128 for U and V means no colour tint; setColor overwrites all three values.
     */
    private byte uColor = (byte)0x80;
    private byte vColor = (byte)0x80;

    /**
     * The caches are built at once, so the getters and writers can use them right after
     * construction.
     */
    public YuvTextRenderer(float textSize) {
        setFontSize(textSize);
    }

    /**
     * Measures with a fresh Paint instead of the cached widths, so no instance is needed; it
     * applies the same even rounding and space substitution as setFontSize. Example: widths 7.3
     * and 5.9 round to 8 and 6, and with spacing 2 the length is 8 + 6 + 2 = 16.
     */
    public static int getTextLength(String text, float textSize, int spaceBetweenChars) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setColor(0xffffffff);

        float[] widths = new float[1];
        int textLength = 0;

        int len = text.length();

        for (int i = 0; i < len; i++) {
            int charIndex = (int)text.charAt(i) - CHAR_START;
            if (charIndex < 0 || charIndex >= CHAR_CNT) {
                charIndex = CHAR_UNKNOWN_INDEX;
            }
            // Turns the index back into a char code, so an unsupported char is measured as a
            // space.
            charIndex += CHAR_START;

            char[] chars = new char[] { (char)charIndex };
            paint.getTextWidths(chars, 0, 1, widths);
            // The cast happens before the division, giving floor(width + 2) rounded down to even:
            // 7.3 gives 8, 6.0 gives 8, 5.9 gives 6.
            int charWidth = (int)(widths[0] + 2) / 2 * 2;
            textLength += charWidth;
        }
        // Spacing only goes between characters: n chars add n - 1 gaps, and empty text gives 0.
        if (len > 1) {
            textLength += (spaceBetweenChars * (len - 1));
        }

        return textLength;
    }

    /**
     * Subtracting the truncated descent from the strip height leaves about the ascent, so
     * descenders are left out of the height used for placement. Example: top -30.2 and bottom 7.9
     * give a strip height of 39 and a text height of 32.
     */
    public int getTextHeight() {
        return charsBitmap.getHeight() - (int) fontMetrics.bottom + 0;
    }

    /**
     * Converts a packed RGB int to limited-range YUV with the BT.601 coefficients; the top byte is
     * ignored. Example: 0xFF0000 gives Y 81, U 90, V 239, and 0xFFFFFF gives 235, 128, 128, the
     * defaults.
     */
    public void setColor(int color) {
        double r = (color >>> 16) & 0xff;
        double g = (color >>> 8) & 0xff;
        double b = color & 0xff;

        // Narrowing to byte keeps the low 8 bits, so values above 127 become negative bytes; the
        // blend loops recover them with & 0xFF.
        this.yColor = (byte)(0.098 * b + (0.504 * g + 0.257 * r) + 16.0);
        this.uColor = (byte)(0.439 * b + (-0.148 * r - 0.291 * g) + 128.0);
        this.vColor = (byte)(0.439 * r - 0.368 * g - 0.071 * b + 128.0);
    }

    /**
     * Everything the writers read is sized here: glyph widths and offsets, both bitmaps,
     * charPixels and the row buffers.
     */
    public void setFontSize(float textSize) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setColor(0xffffffff);

        fontMetrics = paint.getFontMetrics();
        // Full line height including descent; it is the strip height and the number of luma rows
        // copied for each glyph.
        int height = (int) Math.ceil(fontMetrics.bottom - fontMetrics.top);
        charWidths = new int[CHAR_CNT];
        charXPos = new int[CHAR_CNT];

        char[] c= new char[1];
        float widths[] = new float[1];
        int maxCharWidth = 0;

        for (int i = 0; i < CHAR_CNT; i++) {
            c[0] = (char)(CHAR_START + i);
            paint.getTextWidths(c, 0, 1, widths);
            //Let's ensure even values for width to simplify U and V calculations
            charWidths[i] = (int)(widths[0] + 2) / 2 * 2;
            // Glyphs are packed with no gap, so each offset is the running sum of the widths
            // before it.
            charXPos[i] = (i == 0) ? 0 : charXPos[i - 1] + charWidths[i - 1];

            if (charWidths[i] > maxCharWidth) {
                maxCharWidth = charWidths[i];
            }
        }
        // The last offset plus the last width is the sum of all 95 widths.
        int width = charXPos[CHAR_CNT - 1] + charWidths[CHAR_CNT - 1];

        charsBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(charsBitmap);
        // Black background: with white glyphs, a pixel's channel value measures glyph coverage,
        // which the writers read from the low (blue) byte.
        charsBitmap.eraseColor(0x00000000);
        charXPos[0] = 0;

        for (int i = 0; i < CHAR_CNT; i++) {
            c[0] = (char)(CHAR_START + i);
            // A baseline at -top puts the highest ascent at row 0, so each glyph fits inside the
            // strip.
            canvas.drawText(c, 0, 1, charXPos[i], - fontMetrics.top, paint);
        }
        // Halves round up, as I420 chroma does for odd sizes; e.g. a height of 39 gives 20 chroma
        // rows.
        int smallWidth = (width + 1) / 2;
        int smallHeight = (height + 1) / 2;
        smallBitmap = Bitmap.createScaledBitmap(charsBitmap, smallWidth, smallHeight, true);
        // Sized for the widest glyph at full height; the smaller half-size copies reuse the same
        // array.
        charPixels = new int[maxCharWidth * charsBitmap.getHeight()];

        // Each row buffer holds one line of background under a glyph: a glyph width for 0 and 180
        // degrees, a glyph height for 90 and 270, hence the longer side; chroma needs half,
        // rounded up.
        int longerSide =  Math.max(maxCharWidth, height);
        yBufferRow = new byte[longerSide];
        uBufferRow = new byte[(longerSide + 1) / 2];
        vBufferRow = new byte[(longerSide + 1) / 2];
    }

    public void setSpaceBetweenChars(int spaceBetweenChars) {
        this.spaceBetweenChars = spaceBetweenChars;
    }

    /**
     * Anchors the text margin pixels from one frame corner per rotation: bottom-right for 0,
     * top-right for 90, top-left for 180, bottom-left for 270, where x, y is the point each
     * rotated writer starts from.
     */
    public void writeTextR(VideoFrame.I420Buffer i420Buffer, String text, int margin, int cameraRotation)  {
        int timeLength = getTextLength(text);
        int timeHeight = getTextHeight();

        int bufferWidth = i420Buffer.getWidth();
        int bufferHeight = i420Buffer.getHeight();

        int posX = 0;
        int posY = 0;

        // Maps inputs of -360 and above to 0, 90, 180 or 270: -90 gives 270 and 100 gives 90.
        // Lower inputs can give a negative value that matches no case, which leaves the anchor at
        // 0, 0.
        cameraRotation = (cameraRotation + 360) % 360 / 90 * 90;

        switch (cameraRotation) {
            case 0:
                // Length runs along x and height along y here; in the 90 and 270 cases they swap
                // because the text runs vertically.
                posX = bufferWidth - margin - timeLength;
                posY = bufferHeight - margin - timeHeight;
                break;
            case 90:
                posX = bufferWidth - margin - timeHeight;
                posY = margin + timeLength;
                break;
            case 180:
                posX = margin + timeLength;
                posY = margin + timeHeight;
                break;
            case 270:
                posX = margin + timeHeight;
                posY = bufferHeight - margin - timeLength;
                break;
        }

        // Rounds the anchor up to even so it starts on a 2x2 chroma block: 101 becomes 102, and
        // 100 stays 100.
        int cx = (posX + 1) / 2;
        int cy = (posY + 1) / 2;
        posX = cx * 2;
        posY = cy * 2;

        writeText(i420Buffer, text, posX, posY, cameraRotation);
    }

    /**
     * Reduces the rotation to 0..359, then to a multiple of 90; the default branch sends any other
     * value to the upright writer. Errors are logged rather than thrown, so the caller goes on
     * with a frame that may be only partly stamped.
     */
    public void writeText(VideoFrame.I420Buffer i420Buffer, String text, int x, int y, int cameraRotation) {

        cameraRotation = (cameraRotation + 360) % 360;

        try {
            switch (cameraRotation / 90 * 90) {
                case 0:
                default:
                    writeText_0(i420Buffer, text, x, y);
                    break;
                case 90:
                    writeText_90(i420Buffer, text, x, y);
                    break;
                case 180:
                    writeText_180(i420Buffer, text, x, y);
                    break;
                case 270:
                    writeText_270(i420Buffer, text, x, y);
                    break;
            }
        }
        catch (Throwable t)  {
            String errMsg = t.getMessage();
            Log2.rootTree.e("Error writing timestamp to buffer: %s", errMsg);
        }
    }

    /**
     * Upright drawing, with x, y as the luma top-left of the first glyph.
     */
    public void writeText(VideoFrame.I420Buffer i420Buffer, String text, int x, int y) {

        writeText_0(i420Buffer, text, x, y);
    }


    /**
     * Scratch shared by all four writers: charPixels takes one glyph's pixels, and the row buffers
     * a copy of the background under one glyph line. Because these are fields, calls on one
     * instance must not overlap.
     */
    int[] charPixels;
    byte yBufferRow[];
    byte uBufferRow[];
    byte vBufferRow[];

    /**
     * Per-pixel working values kept as fields; every loop assigns each one before reading it, so
     * none carries anything between calls.
     */
    int alpha, rowBufferPos, bitmapHeight, charPixelsPos;
    int colorByte, backgroundByte;
    float alphaFloat;
    byte bufferFinalValue;
    int charWidth;
    /**
     * Sum of the luma widths of the characters already drawn in the current call; each writer
     * resets it to 0.
     */
    int bufferCharStep;


    /**
     * For each char, blends the full-size glyph into Y at x, y, then the half-size glyph into U
     * and V at about x/2, y/2. Nothing is clipped: a glyph past a plane's limit makes position or
     * get throw, the catch below prints it, and the remaining chars are not drawn.
     */
    private void writeText_0(VideoFrame.I420Buffer i420Buffer, String text, int x, int y)  {
        try {
        int len = text.length();

        ByteBuffer bufferY = i420Buffer.getDataY();
        ByteBuffer bufferU = i420Buffer.getDataU();
        ByteBuffer bufferV = i420Buffer.getDataV();

        bufferCharStep = 0;

        for (int i = 0; i < len; i++) {
            int charIndex = (int)text.charAt(i) - CHAR_START;
            if (charIndex < 0 || charIndex >= CHAR_CNT) {
                charIndex = CHAR_UNKNOWN_INDEX;
            }

            // The space substitution above keeps this width the same as the one getTextLength
            // counts.
            charWidth = charWidths[charIndex];

            //get char's bitmap
            //TODO: optimize memory allocation here!!!!!!!!!!!!!!!!

            bitmapHeight = charsBitmap.getHeight();

            // Copies the glyph as a block charWidth wide, so pixel (col, row) is at row *
            // charWidth + col.
            charsBitmap.getPixels(charPixels, 0, charWidth,  /*srcX*/ charXPos[charIndex], /*srcY*/ 0, charWidth, bitmapHeight);

            //TODO: optimize using some float lookup table
            //TODO: couldyou use System.arrayCopy here?

            for (int row = 0; row < bitmapHeight; row++) {
                // Luma offset of this glyph row: x, plus the widths of earlier chars, plus one
                // spacing per earlier char, plus the line offset of y + row.
                rowBufferPos = x + bufferCharStep + i * spaceBetweenChars + (y + row) * i420Buffer.getStrideY();

                bufferY.position(rowBufferPos);
                // The background is saved first because put overwrites the plane while the blend
                // still needs the original values; the position is then reset to the row start.
                bufferY.get(yBufferRow, /*offset*/0, charWidth);
                bufferY.position(rowBufferPos);

                //TODO: optimize this loop - either with help of draw() method, or byte[] operations
                int transparentCount = 0;
                // Transparent pixels get no write: they are counted, and the position jumps past
                // them when the next covered pixel comes. Trailing ones only leave the position
                // short, which the next row resets.
                for (int col = 0; col < charWidth; col++) {
                        charPixelsPos = row * charWidth + col;
                        // The low byte of the ARGB pixel is its blue channel: 0 outside a glyph
                        // and up to 255 in solid white strokes.
                        alpha = charPixels[charPixelsPos] & 0xFF;
                        if (alpha == 0) {
                            transparentCount++;
                        }
                        else {
                            if (transparentCount > 0) {
                                bufferY.position(bufferY.position() + transparentCount);
                                transparentCount = 0;
                            }
                            alphaFloat = alpha / 255.0f;
                            colorByte = yColor & 0xFF;
                            backgroundByte = yBufferRow[col] & 0xFF;
                            // Linear blend toward the text colour: background 16, colour 235 and
                            // alpha 128 give 16 + 0.502 * 219 = 125.9, stored as 125.
                            bufferFinalValue = (byte)(backgroundByte + alphaFloat * (colorByte - backgroundByte));
                            bufferY.put(bufferFinalValue);
                    }
                }
            }
            // Widths are even, so halving is exact, and charXPos / 2 below is exact as well.
            charWidth = (charWidth + 1) / 2;
            bitmapHeight = smallBitmap.getHeight();

            smallBitmap.getPixels(charPixels, 0, charWidth,  /*srcX*/ charXPos[charIndex] / 2, /*srcY*/ 0, charWidth, bitmapHeight);

            for (int row = 0; row < bitmapHeight; row++) {
                // Chroma column: half the spacing plus x/2, rounded half up, plus half the earlier
                // widths. Example: x 102, spacing 3 and i 1 give 1.5 + 51 + 0.5 = 53.
                rowBufferPos = (int)((float)(i * spaceBetweenChars) / 2 + x / 2.0f + 0.5) + bufferCharStep / 2;  //TODO: optimize float operation here
                // The U stride is used for V too, so both chroma planes must share a stride.
                rowBufferPos += (((y / 2) + row) * i420Buffer.getStrideU());
                bufferU.position(rowBufferPos);
                bufferV.position(rowBufferPos);
                bufferU.get(uBufferRow, /*offset*/0, charWidth);
                bufferV.get(vBufferRow, /*offset*/0, charWidth);
                bufferU.position(rowBufferPos);
                bufferV.position(rowBufferPos);

                int transparentCount = 0;
                for (int col = 0; col < charWidth; col++) {
                    charPixelsPos = row * charWidth + col;
                    alpha = charPixels[charPixelsPos] & 0xFF;
                    if (alpha == 0) {
                        transparentCount++;
                    }
                    else {
                        if (transparentCount > 0) {
                            bufferU.position(bufferU.position() + transparentCount);
                            bufferV.position(bufferV.position() + transparentCount);
                            transparentCount = 0;
                        }

                        // U and V share alpha and skip counts, so their positions move in step.
                        alphaFloat = alpha / 255.0f;

                        colorByte = uColor & 0xFF;  //TODO: do we need & 0xFF ?
                        backgroundByte = uBufferRow[col] & 0xFF;  //TODO: do we need & 0xFF ?

                        bufferFinalValue = (byte)(backgroundByte + alphaFloat * (colorByte - backgroundByte));
                        bufferU.put(bufferFinalValue);

                        colorByte = vColor & 0xFF;  //TODO: do we need & 0xFF ?
                        backgroundByte = vBufferRow[col] & 0xFF;
                        bufferFinalValue = (byte)(backgroundByte + alphaFloat * (colorByte - backgroundByte));
                        bufferV.put(bufferFinalValue);
                    }
                }
            }
            // Moves by the full luma width; spacing is added separately through i *
            // spaceBetweenChars.
            bufferCharStep += charWidths[charIndex];
        }

        }  catch (Throwable t)  {
            t.printStackTrace();
        }
    }

    /**
     * Draws the text turned 180 degrees: characters run leftward from x and glyph rows run upward
     * from y, each row mirrored, so x is just right of the first glyph and row y holds its top
     * row.
     */
    private void writeText_180(VideoFrame.I420Buffer i420Buffer, String text, int x, int y)  {

        try {

            int len = text.length();

            ByteBuffer bufferY = i420Buffer.getDataY();
            ByteBuffer bufferU = i420Buffer.getDataU();
            ByteBuffer bufferV = i420Buffer.getDataV();

            bufferCharStep = 0;

            for (int i = 0; i < len; i++) {
                int charIndex = (int)text.charAt(i) - CHAR_START;
                if (charIndex < 0 || charIndex >= CHAR_CNT) {
                    charIndex = CHAR_UNKNOWN_INDEX;
                }

                charWidth = charWidths[charIndex];

                //get char's bitmap
                //TODO: optimize memory allocation here!!!!!!!!!!!!!!!!

                bitmapHeight = charsBitmap.getHeight();

                charsBitmap.getPixels(charPixels, 0, charWidth,  /*srcX*/ charXPos[charIndex], /*srcY*/ 0, charWidth, bitmapHeight);

                //TODO: optimize using some float lookup table
                //TODO: couldyou use System.arrayCopy here?

                for (int row = 0; row < bitmapHeight; row++) {
                    // The first char covers columns x - charWidth to x - 1, and later chars shift
                    // further left by earlier widths and spacings; glyph row r lands on line y -
                    // r.
                    rowBufferPos = x - bufferCharStep - charWidth - i * spaceBetweenChars + (y - row) * i420Buffer.getStrideY();

                    bufferY.position(rowBufferPos);
                    bufferY.get(yBufferRow, /*offset*/0, charWidth);
                    bufferY.position(rowBufferPos);

                    //TODO: optimize this loop - either with help of draw() method, or byte[] operations
                    int transparentCount = 0;
                    for (int col = 0; col < charWidth; col++) {
                        // Reading from the glyph's right edge mirrors it, which together with the
                        // upward rows turns it by 180 degrees.
                        charPixelsPos = charWidth - col - 1 + row * charWidth;
                        alpha = charPixels[charPixelsPos] & 0xFF;
                        if (alpha == 0) {
                            transparentCount++;
                        }
                        else {
                            if (transparentCount > 0) {
                                bufferY.position(bufferY.position() + transparentCount);
                                transparentCount = 0;
                            }
                            alphaFloat = alpha / 255.0f;
                            colorByte = yColor & 0xFF;
                            backgroundByte = yBufferRow[col] & 0xFF;
                            bufferFinalValue = (byte)(backgroundByte + alphaFloat * (colorByte - backgroundByte));
                            bufferY.put(bufferFinalValue);
                        }
                    }
                }
                charWidth = (charWidth + 1) / 2;
                bitmapHeight = smallBitmap.getHeight();

                smallBitmap.getPixels(charPixels, 0, charWidth,  /*srcX*/ charXPos[charIndex] / 2, /*srcY*/ 0, charWidth, bitmapHeight);

                for (int row = 0; row < bitmapHeight; row++) {
                    // Chroma start is half of each luma term, each truncated, with lines going up
                    // from y / 2.
                    rowBufferPos = x / 2 - bufferCharStep / 2 - charWidth - (i * spaceBetweenChars) / 2;
                    rowBufferPos +=((y / 2 - row) * i420Buffer.getStrideU());
                    bufferU.position(rowBufferPos);
                    bufferV.position(rowBufferPos);
                    bufferU.get(uBufferRow, /*offset*/0, charWidth);
                    bufferV.get(vBufferRow, /*offset*/0, charWidth);
                    bufferU.position(rowBufferPos);
                    bufferV.position(rowBufferPos);

                    int transparentCount = 0;
                    for (int col = 0; col < charWidth; col++) {
                        charPixelsPos = charWidth - col - 1 + row * charWidth;
                        alpha = charPixels[charPixelsPos] & 0xFF;
                        if (alpha == 0) {
                            transparentCount++;
                        }
                        else {
                            if (transparentCount > 0) {
                                bufferU.position(bufferU.position() + transparentCount);
                                bufferV.position(bufferV.position() + transparentCount);
                                transparentCount = 0;
                            }

                            alphaFloat = alpha / 255.0f;

                            colorByte = uColor & 0xFF;  //TODO: do we need & 0xFF ?
                            backgroundByte = uBufferRow[col] & 0xFF;  //TODO: do we need & 0xFF ?

                            bufferFinalValue = (byte)(backgroundByte + alphaFloat * (colorByte - backgroundByte));
                            bufferU.put(bufferFinalValue);

                            colorByte = vColor & 0xFF;  //TODO: do we need & 0xFF ?
                            backgroundByte = vBufferRow[col] & 0xFF;
                            bufferFinalValue = (byte)(backgroundByte + alphaFloat * (colorByte - backgroundByte));
                            bufferV.put(bufferFinalValue);
                        }
                    }
                }
                bufferCharStep += charWidths[charIndex];
            }

        }  catch (Throwable t)  {
            t.printStackTrace();
        }
    }

    /**
     * Draws the text so it reads bottom to top: each glyph column becomes a luma line going up
     * from y, and the glyph's rows lie rightward from x. The row buffers therefore hold a glyph
     * height here, not a width.
     */
    private void writeText_90(VideoFrame.I420Buffer i420Buffer, String text, int x, int y)  {


        try {

            int len = text.length();

            ByteBuffer bufferY = i420Buffer.getDataY();
            ByteBuffer bufferU = i420Buffer.getDataU();
            ByteBuffer bufferV = i420Buffer.getDataV();

            bufferCharStep = 0;

            for (int i = 0; i < len; i++) {
                int charIndex = (int)text.charAt(i) - CHAR_START;
                if (charIndex < 0 || charIndex >= CHAR_CNT) {
                    charIndex = CHAR_UNKNOWN_INDEX;
                }

                charWidth = charWidths[charIndex];

                //get char's bitmap
                //TODO: optimize memory allocation here!!!!!!!!!!!!!!!!

                bitmapHeight = charsBitmap.getHeight();

                charsBitmap.getPixels(charPixels, 0, charWidth,  /*srcX*/ charXPos[charIndex], /*srcY*/ 0, charWidth, bitmapHeight);

                //TODO: optimize using some float lookup table
                //TODO: couldyou use System.arrayCopy here?

                for (int col = 0; col < charWidth; col++) {
                    // Glyph column col of char i goes on line y - col - earlier widths - i
                    // spacings; column 0 of the first char sits on line y itself.
                    rowBufferPos = (y - col - bufferCharStep - i * spaceBetweenChars) * i420Buffer.getStrideY() + x;

                    bufferY.position(rowBufferPos);
                    // Reads bitmapHeight bytes from x, because the glyph's rows lie side by side
                    // along this line.
                    bufferY.get(yBufferRow, /*offset*/0, bitmapHeight);
                    bufferY.position(rowBufferPos);

                    //TODO: optimize this loop - either with help of draw() method, or byte[] operations
                    int transparentCount = 0;
                    for (int row = 0; row < bitmapHeight; row++) {
                        // Walks down one glyph column, since this buffer line holds that column.
                        charPixelsPos = row * charWidth + col;
                        alpha = charPixels[charPixelsPos] & 0xFF;
                        if (alpha == 0) {
                            transparentCount++;
                        }
                        else {
                            if (transparentCount > 0) {
                                bufferY.position(bufferY.position() + transparentCount);
                                transparentCount = 0;
                            }
                            alphaFloat = alpha / 255.0f;
                            colorByte = yColor & 0xFF;
                            backgroundByte = yBufferRow[row] & 0xFF;
                            bufferFinalValue = (byte)(backgroundByte + alphaFloat * (colorByte - backgroundByte));
                            bufferY.put(bufferFinalValue);
                        }
                    }
                }
                charWidth = (charWidth + 1) / 2;
                bitmapHeight = smallBitmap.getHeight();

                smallBitmap.getPixels(charPixels, 0, charWidth,  /*srcX*/ charXPos[charIndex] / 2, /*srcY*/ 0, charWidth, bitmapHeight);

                for (int col = 0; col < charWidth; col++) {
                    // The trailing - 1 starts the first chroma column one line above y / 2, while
                    // luma column 0 starts on y itself.
                    rowBufferPos = x / 2 + i420Buffer.getStrideU() * (y / 2 - col - bufferCharStep / 2 - (i * spaceBetweenChars) / 2 - 1);
                    bufferU.position(rowBufferPos);
                    bufferV.position(rowBufferPos);
                    bufferU.get(uBufferRow, /*offset*/0, bitmapHeight);
                    bufferV.get(vBufferRow, /*offset*/0, bitmapHeight);
                    bufferU.position(rowBufferPos);
                    bufferV.position(rowBufferPos);

                    int transparentCount = 0;
                    for (int row = 0; row < bitmapHeight; row++) {
                        charPixelsPos = row * charWidth + col;
                        alpha = charPixels[charPixelsPos] & 0xFF;
                        if (alpha == 0) {
                            transparentCount++;
                        }
                        else {
                            if (transparentCount > 0) {
                                bufferU.position(bufferU.position() + transparentCount);
                                bufferV.position(bufferV.position() + transparentCount);
                                transparentCount = 0;
                            }

                            alphaFloat = alpha / 255.0f;

                            colorByte = uColor & 0xFF;  //TODO: do we need & 0xFF ?
                            backgroundByte = uBufferRow[row] & 0xFF;  //TODO: do we need & 0xFF ?

                            bufferFinalValue = (byte)(backgroundByte + alphaFloat * (colorByte - backgroundByte));
                            bufferU.put(bufferFinalValue);

                            colorByte = vColor & 0xFF;  //TODO: do we need & 0xFF ?
                            backgroundByte = vBufferRow[row] & 0xFF;
                            bufferFinalValue = (byte)(backgroundByte + alphaFloat * (colorByte - backgroundByte));
                            bufferV.put(bufferFinalValue);
                        }
                    }
                }
                bufferCharStep += charWidths[charIndex];
            }

        }  catch (Throwable t)  {
            t.printStackTrace();
        }
    }

    /**
     * Draws the text so it reads top to bottom: each glyph column becomes a luma line going down
     * from y, and the glyph's rows are flipped so its top ends at column x - 1 and its bottom at x
     * - bitmapHeight.
     */
    private void writeText_270(VideoFrame.I420Buffer i420Buffer, String text, int x, int y)  {

        try {

            int len = text.length();

            ByteBuffer bufferY = i420Buffer.getDataY();
            ByteBuffer bufferU = i420Buffer.getDataU();
            ByteBuffer bufferV = i420Buffer.getDataV();

            bufferCharStep = 0;

            for (int i = 0; i < len; i++) {
                int charIndex = (int)text.charAt(i) - CHAR_START;
                if (charIndex < 0 || charIndex >= CHAR_CNT) {
                    charIndex = CHAR_UNKNOWN_INDEX;
                }

                charWidth = charWidths[charIndex];

                //get char's bitmap
                //TODO: optimize memory allocation here!!!!!!!!!!!!!!!!

                bitmapHeight = charsBitmap.getHeight();

                charsBitmap.getPixels(charPixels, 0, charWidth,  /*srcX*/ charXPos[charIndex], /*srcY*/ 0, charWidth, bitmapHeight);

                //TODO: optimize using some float lookup table
                //TODO: couldyou use System.arrayCopy here?

                for (int col = 0; col < charWidth; col++) {
                    // Line y + col + earlier widths + spacings; the span starts bitmapHeight
                    // pixels left of x, so it ends just before x.
                    rowBufferPos = (y + col + bufferCharStep + i * spaceBetweenChars) * i420Buffer.getStrideY() + x - bitmapHeight;

                    bufferY.position(rowBufferPos);
                    bufferY.get(yBufferRow, /*offset*/0, bitmapHeight);
                    bufferY.position(rowBufferPos);

                    //TODO: optimize this loop - either with help of draw() method, or byte[] operations
                    int transparentCount = 0;
                    for (int row = 0; row < bitmapHeight; row++) {
                        // Reading the rows from the bottom mirrors the glyph across the line,
                        // which turns it the opposite way from writeText_90.
                        charPixelsPos = (bitmapHeight - row - 1) * charWidth + col;
                        alpha = charPixels[charPixelsPos] & 0xFF;
                        if (alpha == 0) {
                            transparentCount++;
                        }
                        else {
                            if (transparentCount > 0) {
                                bufferY.position(bufferY.position() + transparentCount);
                                transparentCount = 0;
                            }
                            alphaFloat = alpha / 255.0f;
                            colorByte = yColor & 0xFF;
                            backgroundByte = yBufferRow[row] & 0xFF;
                            bufferFinalValue = (byte)(backgroundByte + alphaFloat * (colorByte - backgroundByte));
                            bufferY.put(bufferFinalValue);
                        }
                    }
                }
                charWidth = (charWidth + 1) / 2;
                bitmapHeight = smallBitmap.getHeight();

                smallBitmap.getPixels(charPixels, 0, charWidth,  /*srcX*/ charXPos[charIndex] / 2, /*srcY*/ 0, charWidth, bitmapHeight);

                for (int col = 0; col < charWidth; col++) {
                    // The chroma line rounds half the spacing plus y/2 half up, as the upright
                    // writer does, then steps by col and half the earlier widths; the span ends
                    // just before x / 2.
                    rowBufferPos = ((int)((float)(i * spaceBetweenChars) / 2 + y / 2.0f + 0.5) + col + bufferCharStep / 2) * i420Buffer.getStrideU() + x / 2 - bitmapHeight;
                    bufferU.position(rowBufferPos);
                    bufferV.position(rowBufferPos);
                    bufferU.get(uBufferRow, /*offset*/0, bitmapHeight);
                    bufferV.get(vBufferRow, /*offset*/0, bitmapHeight);
                    bufferU.position(rowBufferPos);
                    bufferV.position(rowBufferPos);

                    int transparentCount = 0;
                    for (int row = 0; row < bitmapHeight; row++) {
                        charPixelsPos = (bitmapHeight - row - 1) * charWidth + col;
                        alpha = charPixels[charPixelsPos] & 0xFF;
                        if (alpha == 0) {
                            transparentCount++;
                        }
                        else {
                            if (transparentCount > 0) {
                                bufferU.position(bufferU.position() + transparentCount);
                                bufferV.position(bufferV.position() + transparentCount);
                                transparentCount = 0;
                            }

                            alphaFloat = alpha / 255.0f;

                            colorByte = uColor & 0xFF;  //TODO: do we need & 0xFF ?
                            backgroundByte = uBufferRow[row] & 0xFF;  //TODO: do we need & 0xFF ?

                            bufferFinalValue = (byte)(backgroundByte + alphaFloat * (colorByte - backgroundByte));
                            bufferU.put(bufferFinalValue);

                            colorByte = vColor & 0xFF;  //TODO: do we need & 0xFF ?
                            backgroundByte = vBufferRow[row] & 0xFF;
                            bufferFinalValue = (byte)(backgroundByte + alphaFloat * (colorByte - backgroundByte));
                            bufferV.put(bufferFinalValue);
                        }
                    }
                }
                bufferCharStep += charWidths[charIndex];
            }

        }  catch (Throwable t)  {
            t.printStackTrace();
        }
    }

    /**
     * Sums the cached even widths plus one spacing per gap, with the same space substitution the
     * writers use; writeTextR places text by this value. Example: two chars 8 wide with spacing 2
     * give 18, and empty text gives 0.
     */
    public int getTextLength(String text) {
        int textLength = 0;
        int len = text.length();

        for (int i = 0; i < len; i++) {
            int charIndex = (int)text.charAt(i) - CHAR_START;
            if (charIndex < 0 || charIndex >= CHAR_CNT) {
                charIndex = CHAR_UNKNOWN_INDEX;
            }
            textLength += charWidths[charIndex];
        }
        if (len > 1) {
           textLength = textLength + (spaceBetweenChars * (len - 1));
        }

        return textLength;
    }


}
