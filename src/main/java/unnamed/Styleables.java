/*
 * Collects the styleable attribute arrays and their index constants for the app's custom views in
 * one place, copied from the generated R class when this class loads. A view passes an array such
 * as AlertGrid to obtainStyledAttributes and reads each value from the returned TypedArray at the
 * matching index constant, for example AlertGrid_alertColor.
 */
package unnamed;

import cz.renrotix.securitycamera.R;

/**
 * Attribute arrays for styled custom views, each followed by index constants into that array.
 * Debian's aapt must give type 0x01 to attr, so the original attr ids (0x7f04...) cannot be
 * kept: the arrays and indexes come from the generated R (declared in res/values/attrs*.xml).
 */
public final class Styleables {
    /**
     * Each index constant is a position within its own array, not an attribute id, so it is valid
     * only with a TypedArray obtained from that array; used with another array it reads an
     * unrelated attribute.
     */
    public static int[] AlertGrid = R.styleable.AlertGrid;
    public static int AlertGrid_alertColor = R.styleable.AlertGrid_alertColor;
    public static int AlertGrid_normalColor = R.styleable.AlertGrid_normalColor;
    public static int AlertGrid_strokeWidth = R.styleable.AlertGrid_strokeWidth;
    /**
     * These fields are static but not final, so they are not compile-time constants: each is read
     * from R when Styleables is initialised, and other code can reassign it.
     */
    public static int[] AppWidgetAttrs = R.styleable.AppWidgetAttrs;
    public static int AppWidgetAttrs_appWidgetInnerRadius = R.styleable.AppWidgetAttrs_appWidgetInnerRadius;
    public static int AppWidgetAttrs_appWidgetPadding = R.styleable.AppWidgetAttrs_appWidgetPadding;
    public static int AppWidgetAttrs_appWidgetRadius = R.styleable.AppWidgetAttrs_appWidgetRadius;
    public static int[] BlocksGrid = R.styleable.BlocksGrid;
    public static int BlocksGrid_gridX = R.styleable.BlocksGrid_gridX;
    public static int BlocksGrid_gridY = R.styleable.BlocksGrid_gridY;
    public static int[] ButtonProgress = R.styleable.ButtonProgress;
    public static int ButtonProgress_buttonProgressProgress = R.styleable.ButtonProgress_buttonProgressProgress;
    public static int ButtonProgress_buttonProgressText = R.styleable.ButtonProgress_buttonProgressText;
    public static int[] CamStatusInfo = R.styleable.CamStatusInfo;
    public static int CamStatusInfo_statusInfoBckColor = R.styleable.CamStatusInfo_statusInfoBckColor;
    public static int CamStatusInfo_statusInfoBodyText = R.styleable.CamStatusInfo_statusInfoBodyText;
    public static int CamStatusInfo_statusInfoBodyText2 = R.styleable.CamStatusInfo_statusInfoBodyText2;
    public static int CamStatusInfo_statusInfoBodyTextBold = R.styleable.CamStatusInfo_statusInfoBodyTextBold;
    public static int CamStatusInfo_statusInfoBoxStyle = R.styleable.CamStatusInfo_statusInfoBoxStyle;
    public static int CamStatusInfo_statusInfoButtonText = R.styleable.CamStatusInfo_statusInfoButtonText;
    public static int[] FullscreenAttrs = R.styleable.FullscreenAttrs;
    public static int FullscreenAttrs_fullscreenBackgroundColor = R.styleable.FullscreenAttrs_fullscreenBackgroundColor;
    public static int FullscreenAttrs_fullscreenTextColor = R.styleable.FullscreenAttrs_fullscreenTextColor;
    public static int[] RotateLayout = R.styleable.RotateLayout;
    public static int RotateLayout_angle = R.styleable.RotateLayout_angle;
    public static int[] SchedulerGraphView = R.styleable.SchedulerGraphView;
    public static int SchedulerGraphView_activeColor = R.styleable.SchedulerGraphView_activeColor;
    public static int SchedulerGraphView_bckColor = R.styleable.SchedulerGraphView_bckColor;
    public static int SchedulerGraphView_cellSpacing = R.styleable.SchedulerGraphView_cellSpacing;
    public static int SchedulerGraphView_cellsCount = R.styleable.SchedulerGraphView_cellsCount;
    public static int SchedulerGraphView_showGrid = R.styleable.SchedulerGraphView_showGrid;
    /**
     * A new styleable needs its array field plus one index field for each attribute that code
     * reads from it.
     */
    public static int[] WiFiGraphView = R.styleable.WiFiGraphView;
    public static int WiFiGraphView_wifiCellSpacing = R.styleable.WiFiGraphView_wifiCellSpacing;
    public static int WiFiGraphView_wifiData = R.styleable.WiFiGraphView_wifiData;

    /**
     * The private constructor keeps other classes from instantiating this holder of static fields.
     */
    private Styleables() {
    }
}
