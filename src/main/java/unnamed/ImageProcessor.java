/*
 * Shot helpers decode a JPEG with power-of-two subsampling, then scale and rotate it to a target
 * size. Histograms from bitmaps or elsewhere feed the mean-based day/night decisions with
 * hysteresis and the percentile stretch that produces NvTransformValues. nightVisionTransform
 * applies those values per pixel. Other helpers box-blur bitmaps for motion comparison, draw
 * formatted timestamps into bitmaps, convert I420 frames to RGBA, and compute crop and zoom
 * rectangles in pixels and percent. Instances hold three bitmaps (night vision, decoded large
 * shot, cached blur) that release() frees.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;

import org.webrtc.VideoFrame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Image work of the camera: shrinking and rotating shots, brightness histogram and night
 * detection, night vision, blurring for the motion comparison and timestamps in images.
 */
public class ImageProcessor {

    /** mean brightness (0..255) under which a scene counts as dark, and the hysteresis around it */
    private static final int NIGHT_LEVEL = 40;
    /**
     * With a level of 40, a bright scene turns dark below 32 and a dark scene turns bright again
     * at 48 or above.
     */
    private static final int NIGHT_HYSTERESIS = 8;
    private static final int JPEG_QUALITY = 90;

    /** night vision transformation: value = (value + preShiftF) * multi + postShiftF */
    public static class NvTransformValues {
        /**
         * Values are in 0..255 brightness units. The defaults 0, 1 and 0 change nothing.
         */
        public float preShiftF;
        public float multi = 1f;
        public float postShiftF;

        public NvTransformValues() {
        }

        public NvTransformValues(float preShiftF, float multi, float postShiftF) {
            this.preShiftF = preShiftF;
            this.multi = multi;
            this.postShiftF = postShiftF;
        }
    }

    /** a crop rectangle in pixels */
    public record CropValues(int x, int y, int width, int height) {
    }

    /**
     * Reused by nightVisionTransform while the source size stays the same.
     */
    private Bitmap nightVisionBitmap;
    /**
     * Holds the decoded shot only between decoding and releaseLargeBitmap().
     */
    private Bitmap largeBitmap;
    /**
     * Owned by this class: setBluredBitmapCache recycles the old bitmap when it is replaced.
     */
    private Bitmap blurredBitmapCache;

    // ------------------------------------------------------------------ shots

    /** @return rotation in degrees that the EXIF orientation of the JPEG asks for */
    public int getExifRotation(byte[] jpeg) {
        // Reads from the bytes in memory. Flipped, transposed, missing or unreadable orientations
        // all give 0.
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log2.rootTree.e("Cannot read EXIF: %s", e.getMessage());
            return 0;
        }
    }

    /**
     * Decodes the JPEG into a bitmap of sizeX x sizeY (sizes swap for a portrait result), rotated
     * by the given degrees.
     */
    public Bitmap shrinkRotateBitmap360(byte[] data, int sizeX, int sizeY, int rotation) {
        // The first pass decodes only the size, not the pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        // Picks the largest power of two that still leaves both sides at or above the target. For
        // example, 4000x3000 to 640x480: sample 2 keeps 2000x1500, sample 4 keeps 1000x750, and 8
        // would drop to 500, so the sample is 4.
        while (bounds.outWidth / (sample * 2) >= sizeX && bounds.outHeight / (sample * 2) >= sizeY) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (decoded == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // Scaling comes first, so after a 90-degree rotation the result is sizeY x sizeX.
        matrix.postScale((float) sizeX / decoded.getWidth(), (float) sizeY / decoded.getHeight());
        if (rotation % 360 != 0) {
            matrix.postRotate(rotation);
        }
        Bitmap result = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        // createBitmap can return its input unchanged, so the decoded bitmap is recycled only when
        // a new one was made.
        if (result != decoded) {
            decoded.recycle();
        }
        return result;
    }

    /** Brightness histogram (256 levels) of every step-th row and column. */
    public int[] getHistogram(Bitmap bitmap, int step) {
        // Reads one row per sampled line. Step 4 on 640x480 counts 160x120 = 19200 pixels, and a
        // step below 1 counts every pixel.
        int[] histogram = new int[256];
        if (step < 1) step = 1;
        int width = bitmap.getWidth();
        int[] row = new int[width];
        for (int y = 0; y < bitmap.getHeight(); y += step) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x += step) {
                histogram[luma(row[x])]++;
            }
        }
        return histogram;
    }

    /**
     * The integer weights add up to 1000, so white gives 255 and the result stays in 0..255.
     */
    private static int luma(int color) {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    /**
     * Weighted mean level, summed in long to avoid overflow. An empty histogram gives 0.
     */
    private static int meanOf(int[] histogram) {
        long sum = 0;
        long count = 0;
        for (int i = 0; i < histogram.length; i++) {
            sum += (long) i * histogram[i];
            count += histogram[i];
        }
        return count == 0 ? 0 : (int) (sum / count);
    }

    /** A dark scene stays dark until it is clearly brighter, and the other way round. */
    public static boolean checkNightImage(int[] histogram, boolean isDarkNow) {
        int mean = meanOf(histogram);
        return isDarkNow ? mean < NIGHT_LEVEL + NIGHT_HYSTERESIS : mean < NIGHT_LEVEL - NIGHT_HYSTERESIS;
    }

    /** Histogram of a video frame; frames of the encoder are darker than still images. */
    public static boolean checkNightVideo(int[] histogram, boolean isDarkNow, boolean fromVideo) {
        // For video the level drops to 32, so the thresholds become 24 to go dark and 40 to go
        // bright, instead of 32 and 48.
        int mean = meanOf(histogram);
        int level = fromVideo ? NIGHT_LEVEL - NIGHT_HYSTERESIS : NIGHT_LEVEL;
        return isDarkNow ? mean < level + NIGHT_HYSTERESIS : mean < level - NIGHT_HYSTERESIS;
    }

    // ------------------------------------------------------------------ night vision

    /** Stretches the used brightness range (1st to 99th percentile) to the full range. */
    public NvTransformValues getNvTransformImage(int[] histogram) {
        return stretch(histogram, 0.01f, 0.99f);
    }

    /** Same for video, with a softer stretch so that noise does not flicker. */
    public static NvTransformValues getNvTransformVideoNegativePhenomenon(int[] histogram) {
        // Multi is capped at 6 instead of 10, which limits noise amplification.
        NvTransformValues values = stretch(histogram, 0.02f, 0.98f);
        values.multi = Math.min(values.multi, 6f);
        return values;
    }

    /**
     * Finds the first levels where the running count reaches the low and high fractions of all
     * pixels. For example, with 1000 pixels and low 0.01, that is the first level where at least
     * 10 are counted. An empty histogram gives the identity values.
     */
    private static NvTransformValues stretch(int[] histogram, float low, float high) {
        long count = 0;
        for (int v : histogram) count += v;
        if (count == 0) {
            return new NvTransformValues();
        }
        int lowLevel = 0;
        int highLevel = histogram.length - 1;
        long acc = 0;
        for (int i = 0; i < histogram.length; i++) {
            acc += histogram[i];
            if (acc >= count * low) {
                lowLevel = i;
                break;
            }
        }
        acc = 0;
        for (int i = 0; i < histogram.length; i++) {
            acc += histogram[i];
            if (acc >= count * high) {
                highLevel = i;
                break;
            }
        }
        // The range is at least 1 so the division works even when both levels are equal.
        int range = Math.max(highLevel - lowLevel, 1);
        // For example, levels 20 and 120 give multi 2.55, which maps 20 to 0 and 120 to 255. Any
        // range under 26 hits the cap of 10.
        float multi = Math.min(255f / range, 10f);
        return new NvTransformValues(-lowLevel, multi, 0f);
    }

    /** Greyscale night vision image of the source. */
    public Bitmap nightVisionTransform(Bitmap source, NvTransformValues t) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (nightVisionBitmap == null || nightVisionBitmap.isRecycled()
                || nightVisionBitmap.getWidth() != width || nightVisionBitmap.getHeight() != height) {
            nightVisionBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // For example, luma 70 with preShift -20 and multi 2.55 gives 127.5, rounded to 128.
            // Results are clamped to 0..255, and Color.rgb makes every pixel opaque.
            int v = Math.round((luma(pixels[i]) + t.preShiftF) * t.multi + t.postShiftF);
            v = Math.max(0, Math.min(255, v));
            pixels[i] = Color.rgb(v, v, v);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    public void releaseNightVisionBitmap() {
        if (nightVisionBitmap != null) {
            nightVisionBitmap.recycle();
            nightVisionBitmap = null;
        }
    }

    // ------------------------------------------------------------------ motion comparison

    /** Box blur of the given radius (two passes: rows, then columns). */
    public Bitmap blurImage(Bitmap source, int radius) {
        // The row pass writes into out and the column pass writes back into in, so no third array
        // is needed. Alpha is not kept.
        int width = source.getWidth();
        int height = source.getHeight();
        int[] in = new int[width * height];
        int[] out = new int[width * height];
        source.getPixels(in, 0, width, 0, 0, width, height);
        boxBlur(in, out, width, height, radius, true);
        boxBlur(out, in, width, height, radius, false);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(in, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Running sums over a sliding window. Each step writes the average of [i-radius, i+radius],
     * clipped to the line, then drops i-radius and adds i+radius+1. With radius 1, position 0
     * averages pixels 0 and 1, and position 2 averages pixels 1 to 3. n is never 0, because the
     * window always holds i.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            int r = 0, g = 0, b = 0, n = 0;
            for (int i = -radius; i <= radius; i++) {
                if (i >= 0 && i < length) {
                    int c = src[index(line, i, width, horizontal)];
                    r += Color.red(c);
                    g += Color.green(c);
                    b += Color.blue(c);
                    n++;
                }
            }
            for (int i = 0; i < length; i++) {
                dst[index(line, i, width, horizontal)] = Color.rgb(r / n, g / n, b / n);
                int outPos = i - radius;
                int inPos = i + radius + 1;
                if (outPos >= 0) {
                    int c = src[index(line, outPos, width, horizontal)];
                    r -= Color.red(c);
                    g -= Color.green(c);
                    b -= Color.blue(c);
                    n--;
                }
                if (inPos < length) {
                    int c = src[index(line, inPos, width, horizontal)];
                    r += Color.red(c);
                    g += Color.green(c);
                    b += Color.blue(c);
                    n++;
                }
            }
        }
    }

    /**
     * A horizontal line is a row. A vertical line is a column, stepped by width.
     */
    private static int index(int line, int pos, int width, boolean horizontal) {
        return horizontal ? line * width + pos : pos * width + line;
    }

    /** The previous comparison image; it is recycled when the next one replaces it. */
    public void setBluredBitmapCache(Bitmap bitmap) {
        // The old bitmap is recycled unless it is the same object or already recycled. Passing
        // null just frees the cache.
        if (blurredBitmapCache != null && blurredBitmapCache != bitmap && !blurredBitmapCache.isRecycled()) {
            blurredBitmapCache.recycle();
        }
        blurredBitmapCache = bitmap;
    }

    // ------------------------------------------------------------------ timestamps

    /**
     * Writes the timestamp into the large JPEG (returned re-encoded) and into the small bitmap.
     * The EXIF tags of the original stay in the holder, which writes them to the stored file.
     */
    public byte[] writeTimeStampToImages(byte[] data, Bitmap smallBitmap, String timeStamp, ImageBytesHolder holder, int color) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bitmap must be mutable so a Canvas can draw on it.
        options.inMutable = true;
        largeBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (largeBitmap == null) {
            // Undecodable bytes are returned unchanged, with no timestamp.
            return data;
        }
        writeTimeStampToBitmap(largeBitmap, timeStamp, 0, color);
        // Canvas needs a mutable bitmap, so an immutable small bitmap is skipped.
        if (smallBitmap != null && smallBitmap.isMutable()) {
            writeTimeStampToBitmap(smallBitmap, timeStamp, 0, color);
        }
        // The original size is only a starting capacity.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        largeBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        releaseLargeBitmap();
        return out.toByteArray();
    }

    public static void writeTimeStampToBitmap(Bitmap bitmap, String timeStamp, int rotation, int color) {
        writeTimeStampToBitmap(bitmap, timeStamp, rotation, color, false);
    }

    /** Draws the timestamp (yyyyMMddHHmmss...) readable in the bottom left corner. */
    public static void writeTimeStampToBitmap(Bitmap bitmap, String timeStamp, int rotation, int color, boolean shadow) {
        String text = formatTimeStamp(timeStamp);
        Canvas canvas = new Canvas(bitmap);
        if (rotation != 0) {
            // Rotating around the centre puts the text in the bottom-left corner of the rotated
            // view.
            canvas.rotate(rotation, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.MONOSPACE);
        // The text is a twentieth of the shorter side, with a minimum of 10. On 640x480 it is 24
        // px, drawn at x 12 with its baseline at y 468.
        paint.setTextSize(Math.max(10f, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 20f));
        float x = paint.getTextSize() / 2;
        float y = bitmap.getHeight() - paint.getTextSize() / 2;
        // The black copy goes one pixel down-right first, so the coloured text is drawn on top of
        // it.
        if (shadow) {
            paint.setColor(Color.BLACK);
            canvas.drawText(text, x + 1, y + 1, paint);
        }
        paint.setColor(color);
        canvas.drawText(text, x, y, paint);
    }

    /**
     * yyyyMMddHHmmss becomes yyyy-MM-dd HH:mm:ss. Characters after the fourteenth are dropped,
     * shorter strings are returned as they are, and null gives an empty string.
     */
    private static String formatTimeStamp(String ts) {
        if (ts == null || ts.length() < 14) {
            return ts == null ? "" : ts;
        }
        return ts.substring(0, 4) + "-" + ts.substring(4, 6) + "-" + ts.substring(6, 8) + " "
                + ts.substring(8, 10) + ":" + ts.substring(10, 12) + ":" + ts.substring(12, 14);
    }

    public void releaseLargeBitmap() {
        if (largeBitmap != null) {
            largeBitmap.recycle();
            largeBitmap = null;
        }
    }

    public void release() {
        releaseLargeBitmap();
        releaseNightVisionBitmap();
        setBluredBitmapCache(null);
    }

    // ------------------------------------------------------------------ video frames

    /** RGBA pixels of an I420 frame (BT.601). */
    public ByteBuffer yuv420ToRGBA2(VideoFrame.I420Buffer buffer) {
        // Rows are read through the strides, so padded planes work. Each 2x2 block shares one U
        // and one V sample. The limited-range coefficients map Y 16 to black, and Y 235 to
        // (298*219+128)>>8 = 255.
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        ByteBuffer out = ByteBuffer.allocateDirect(width * height * 4);
        ByteBuffer dataY = buffer.getDataY();
        ByteBuffer dataU = buffer.getDataU();
        ByteBuffer dataV = buffer.getDataV();
        int strideY = buffer.getStrideY();
        int strideU = buffer.getStrideU();
        int strideV = buffer.getStrideV();
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int y = (dataY.get(j * strideY + i) & 0xff) - 16;
                int u = (dataU.get((j / 2) * strideU + i / 2) & 0xff) - 128;
                int v = (dataV.get((j / 2) * strideV + i / 2) & 0xff) - 128;
                int r = clamp8((298 * y + 409 * v + 128) >> 8);
                int g = clamp8((298 * y - 100 * u - 208 * v + 128) >> 8);
                int b = clamp8((298 * y + 516 * u + 128) >> 8);
                out.put((byte) r).put((byte) g).put((byte) b).put((byte) 0xff);
            }
        }
        // Rewound so the reader starts at the first pixel. The bytes are R, G, B, A, with alpha
        // 255.
        out.rewind();
        return out;
    }

    private static int clamp8(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    // ------------------------------------------------------------------ crop and zoom

    /**
     * Crop of an image to cropRatio (width / height), zoomed by zoomValue percent around the
     * centre zoomX, zoomY given in percent of the image.
     */
    public static CropValues getCropAndZoomedCoords(int width, int height, float cropRatio, int zoomValue, float zoomX, float zoomY) {
        // The image is cut on its wider side to reach cropRatio, so 1920x1080 at ratio 1 gives
        // 1080x1080.
        float cw = width;
        float ch = height;
        if ((float) width / height > cropRatio) {
            cw = height * cropRatio;
        } else {
            ch = width / cropRatio;
        }
        // Zoom values below 100 count as 100. For example, 200 halves the crop to 540x540. With a
        // centre at 50%, 50% that gives x 690 and y 270, and x and y are then clamped inside the
        // image.
        float zoom = Math.max(zoomValue, 100) / 100f;
        int zw = Math.max(1, Math.round(cw / zoom));
        int zh = Math.max(1, Math.round(ch / zoom));
        int x = Math.round(zoomX / 100f * width - zw / 2f);
        int y = Math.round(zoomY / 100f * height - zh / 2f);
        x = Math.max(0, Math.min(width - zw, x));
        y = Math.max(0, Math.min(height - zh, y));
        return new CropValues(x, y, zw, zh);
    }

    /** Keeps the horizontal zoom centre (percent) where the zoomed crop stays inside the image. */
    public static float clampZoomX(float sensorRatio, float cropRatio, int zoomValue, float zoomX) {
        // The margin is half the crop's share of the width in percent, divided by the zoom. With a
        // 16:9 sensor, crop ratio 1 and zoom 200, the fraction is 0.5625 and the margin is 14.06,
        // so zoomX is kept within 14.06..85.94.
        float fraction = Math.min(1f, cropRatio / sensorRatio);
        float margin = 50f * fraction * 100f / Math.max(zoomValue, 100);
        return Math.max(margin, Math.min(100f - margin, zoomX));
    }

    /** Keeps the vertical zoom centre (percent) where the zoomed crop stays inside the image. */
    public static float clampZoomY(float sensorRatio, float cropRatio, int zoomValue, float zoomY) {
        // The vertical share uses the inverse ratio, because a crop narrower than the sensor keeps
        // the full height.
        float fraction = Math.min(1f, sensorRatio / cropRatio);
        float margin = 50f * fraction * 100f / Math.max(zoomValue, 100);
        return Math.max(margin, Math.min(100f - margin, zoomY));
    }
}
