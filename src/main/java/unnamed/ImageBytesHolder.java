/*
 * Reads a fixed list of EXIF tags from JPEG bytes in memory when constructed, and keeps those that
 * are present. writeTags later copies them into an existing file.
 */
package unnamed;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the EXIF tags of an original JPEG, so that they can be written to the file of an image
 * re-encoded from it (with a timestamp drawn in).
 */
public class ImageBytesHolder {
    /**
     * Only these tags are copied; any other tag of the original is not carried over.
     */
    private static final String[] TAGS = {
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
            ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_FLASH,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF};

    /**
     * Insertion order follows TAGS, so tags are written in that order.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    /**
     * A read failure is logged and leaves the map empty, so hasValues() returns false.
     */
    public ImageBytesHolder(byte[] jpeg) {
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
            for (String tag : TAGS) {
                String value = exif.getAttribute(tag);
                if (value != null) {
                    values.put(tag, value);
                }
            }
        } catch (IOException e) {
            Log2.rootTree.e("Cannot read EXIF tags: %s", e.getMessage());
        }
    }

    public boolean hasValues() {
        return !values.isEmpty();
    }

    /**
     * The file at path must already exist. saveAttributes() rewrites it and may throw IOException.
     */
    public void writeTags(String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        for (Map.Entry<String, String> e : values.entrySet()) {
            exif.setAttribute(e.getKey(), e.getValue());
        }
        exif.saveAttributes();
    }
}
