package unnamed;

/**
 * Attribute arrays for styled custom views, each followed by index constants into that array.
 */
public final class Styleables {
    /**
     * An index field must equal the position of its attribute in the array above; reordering an
     * array without updating its indices reads the wrong attribute.
     */
    public static int[] AlertGrid = {2130968624, 2130969517, 2130969723};
    /**
     * Fields without an initializer default to index 0.
     */
    public static int AlertGrid_alertColor;
    public static int AlertGrid_normalColor = 1;
    public static int AlertGrid_strokeWidth = 2;
    public static int[] AppWidgetAttrs = {2130968645, 2130968646, 2130968647};
    public static int AppWidgetAttrs_appWidgetInnerRadius;
    public static int AppWidgetAttrs_appWidgetPadding = 1;
    public static int AppWidgetAttrs_appWidgetRadius = 2;
    public static int[] BlocksGrid = {2130969164, 2130969165};
    public static int BlocksGrid_gridX;
    public static int BlocksGrid_gridY = 1;
    public static int[] ButtonProgress = {2130968744, 2130968745};
    public static int ButtonProgress_buttonProgressProgress;
    public static int ButtonProgress_buttonProgressText = 1;
    /**
     * Six attributes, indices 0 to 5.
     */
    public static int[] CamStatusInfo = {2130969716, 2130969717, 2130969718, 2130969719, 2130969720, 2130969721};
    public static int CamStatusInfo_statusInfoBckColor;
    public static int CamStatusInfo_statusInfoBodyText = 1;
    public static int CamStatusInfo_statusInfoBodyText2 = 2;
    public static int CamStatusInfo_statusInfoBodyTextBold = 3;
    public static int CamStatusInfo_statusInfoBoxStyle = 4;
    public static int CamStatusInfo_statusInfoButtonText = 5;
    public static int[] FullscreenAttrs = {2130969159, 2130969160};
    public static int FullscreenAttrs_fullscreenBackgroundColor;
    public static int FullscreenAttrs_fullscreenTextColor = 1;
    public static int[] RotateLayout = {2130968638};
    public static int RotateLayout_angle;
    /**
     * Five attributes, indices 0 to 4.
     */
    public static int[] SchedulerGraphView = {2130968614, 2130968696, 2130968770, 2130968771, 2130969655};
    public static int SchedulerGraphView_activeColor;
    public static int SchedulerGraphView_bckColor = 1;
    public static int SchedulerGraphView_cellSpacing = 2;
    public static int SchedulerGraphView_cellsCount = 3;
    public static int SchedulerGraphView_showGrid = 4;
    public static int[] WiFiGraphView = {2130969955, 2130969956};
    public static int WiFiGraphView_wifiCellSpacing;
    public static int WiFiGraphView_wifiData = 1;

    private Styleables() {
    }
}
