package unnamed;

import cz.renrotix.securitycamera.monitor.MediaRecord;

/**
 * Implemented by AlertImagesPanel: events and size requests of one image page of its pager
 * (AlertImageViewHolder).
 */
public interface ImageActionListener {
    int onGridModeRequest();

    int onGridWidthRequest();

    int onPagerHeightRequest();

    void onImageClick();

    void onImageLongPress();

    void onImageMarkClick();

    void onSmallImageRequest(MediaRecord alarm);
}
