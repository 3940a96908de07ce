/*
 * Renders an android.graphics.Picture into a new Bitmap through Bitmap.createBitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Picture;

public abstract class PictureBitmaps {
	public static Bitmap toBitmap(final Picture picture) {
		return Bitmap.createBitmap(picture);
	}
}
