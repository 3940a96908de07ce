/*
 * Routes a successful image-store task to a CameraStorage callback selected by mode, passing along
 * the stored key and the result cast to ImageResult.
 */
package unnamed;

import com.google.android.gms.tasks.OnSuccessListener;

public final class SuccessCallback implements OnSuccessListener {
    public final CameraStorage handler;
    public final String key;
    public final int mode;

    public SuccessCallback(CameraStorage handler, String key, int mode) {
        this.mode = mode;
        this.handler = handler;
        this.key = key;
    }

    @Override
    public final void onSuccess(Object imageResult) {
        int mode = this.mode;
        String key = this.key;
        CameraStorage handler = this.handler;
        ImageResult result = (ImageResult)imageResult;
        // Mode 0 reports the regular image. Every other mode value reports the large image.
        switch (mode) {
            case 0:
                CameraStorage.onHotImageStored(handler, key, result);
                break;
            default:
                CameraStorage.onHotImageLargeStored(handler, key, result);
        }

    }

}
