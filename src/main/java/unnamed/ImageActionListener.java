package unnamed;

import cz.renrotix.securitycamera.monitor.MediaRecord;

/**
 * Implemented by AlertImagesPanel: events and size requests of the image pages of its pager.
 */
public interface ImageActionListener {
    /**
     * Image pages get grid mode and width from the panel instead of keeping their own.
     */
    int onGridModeRequest();

    int onGridWidthRequest();

    void onImageClick();

    void onImageLongPress();

    void onImageMarkClick();

    void onSmallImageRequest(MediaRecord alarm);
}
