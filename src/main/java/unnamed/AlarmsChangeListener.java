package unnamed;

import cz.renrotix.securitycamera.monitor.MediaRecord;

/**
 * Implemented by ImagesPreviewFragment: events of the image pages of the preview pager
 * (AlarmPagerAdapter).
 */
public interface AlarmsChangeListener {
    void onClick();

    void onMediaFileRequest(int type, MediaRecord alarm);

    void onSmallImageLoaded(int position);

    /**
     * Reports both directions: true when a page zooms in, false when it returns.
     */
    void onZoomed(boolean isZoomed);
}
