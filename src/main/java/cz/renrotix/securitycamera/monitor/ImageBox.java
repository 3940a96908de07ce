package cz.renrotix.securitycamera.monitor;

import java.util.List;

/**
 * A box of alarm images shown as one slideshow item in the alerts list; its alarms are kept in
 * ascending id order.
 */
public class ImageBox extends AlertsGroup {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ImageBox(List<MotionSnapshot> images, float minImageRatio) {
        // Raw list cast: generic lists are invariant, so a snapshot list needs one.
        super((List) images, minImageRatio);
    }
}
