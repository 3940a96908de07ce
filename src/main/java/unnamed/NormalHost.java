/*
 * Callbacks an alerts list host provides: it receives header, preview and grouping-reset clicks,
 * and supplies camera settings, the grid column count and list data on request.
 */
package unnamed;

import java.util.List;

import cz.renrotix.securitycamera.monitor.AlertsGroup;
import cz.renrotix.securitycamera.monitor.DayHeader;

/**
 * Implemented by AlertsActivity: requests and events of the alerts list fragment (AlarmsFragment).
 */
public interface NormalHost {
    void onHeaderClick(DayHeader currentDay);

    void onPreviewClick(AlertsGroup adapterItem);

    void onResetGroupingRequest(String dayId);

    boolean isShowingTip();

    BaseCameraSettings normalFragmentRequestCameraData();

    /**
     * Number of columns the host wants the alerts grid to use.
     */
    int onGetGridColumnsRequest();

    List<NamedItem> normalFragmentRequestData();

    void normalFragmentCloseRequest();

    void onNormalRemoveHeaderListenerRequest(String headerId);

    void onNormalSystemBarsRequest();
}
