/*
 * Holds the settings of one H.264 stream and derives its bit rate from pixels per second times
 * bits per pixel. The resolution and frame rate can change later, through the setters or by
 * parsing a stream URL's quality parameter; the key frame interval and bits per pixel keep their
 * constructed values.
 */
package unnamed;

/**
 * Parameters of an H.264 video stream: resolution, frame rate, key frame interval (s) and the
 * bits per pixel from which the bit rate follows.
 */
public class VideoQuality implements Cloneable {
    private int resolutionX;
    private int resolutionY;
    private int frameRate;
    private int keyFrameInterval;
    private float bitsPerPixel;

    public VideoQuality(int resolutionX, int resolutionY, int frameRate, int keyFrameInterval, float bitsPerPixel) {
        this.resolutionX = resolutionX;
        this.resolutionY = resolutionY;
        this.frameRate = frameRate;
        this.keyFrameInterval = keyFrameInterval;
        this.bitsPerPixel = bitsPerPixel;
    }

    public int getResolutionX() {
        return resolutionX;
    }

    public int getResolutionY() {
        return resolutionY;
    }

    public void setResolutionX(int resolutionX) {
        this.resolutionX = resolutionX;
    }

    public void setResolutionY(int resolutionY) {
        this.resolutionY = resolutionY;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getKeyFrameInterval() {
        return keyFrameInterval;
    }

    public float getBitsPerPixel() {
        return bitsPerPixel;
    }

    /** bits per second */
    public int getBitRate() {
        // The int product of width, height and frame rate is formed first and only then scaled by
        // the float: 640 x 480 at 15 fps and 0.1 bpp gives 4,608,000 x 0.1 = 460,800 bit/s.
        return Math.round(resolutionX * resolutionY * frameRate * bitsPerPixel);
    }

    /** Width is the longer side. */
    public void makeLandscape() {
        // Swaps only when the size is portrait, so 480x640 becomes 640x480 and a square or
        // landscape size is left as it is.
        if (resolutionY > resolutionX) {
            int x = resolutionX;
            resolutionX = resolutionY;
            resolutionY = x;
        }
    }

    /** Parses "WIDTHxHEIGHT" or "WIDTHxHEIGHT-FPS" (URL parameter of a stream). */
    public void parseQuality(String quality) {
        if (quality == null) return;
        try {
            String[] parts = quality.split("-");
            String[] size = parts[0].split("x");
            // A size part without exactly one x, such as "720p", leaves the resolution unchanged,
            // while "1280x720-30" sets 1280, 720 and 30 fps.
            if (size.length == 2) {
                resolutionX = Integer.parseInt(size[0].trim());
                resolutionY = Integer.parseInt(size[1].trim());
            }
            if (parts.length > 1) {
                frameRate = Integer.parseInt(parts[1].trim());
            }
        } catch (NumberFormatException e) {
            // Fields parsed before the bad number keep their new values: "1280xabc" sets the width
            // to 1280 and only then fails on the height.
            Log2.rootTree.e("Wrong video quality %s", quality);
        }
    }

    @Override
    public String toString() {
        return resolutionX + "x" + resolutionY + "@" + frameRate + "fps, key frame " + keyFrameInterval + "s, " + bitsPerPixel + " bpp";
    }

    @Override
    public VideoQuality clone() {
        return new VideoQuality(resolutionX, resolutionY, frameRate, keyFrameInterval, bitsPerPixel);
    }
}
