/*
 * Holds integer resource IDs as static fields, grouped by name for colors, backgrounds and UI
 * elements. The fields are not final, so they can be reassigned at runtime, and the private
 * constructor prevents instances.
 */
package unnamed;

public final class ResourceIds3 {
    /**
     * The values rise in step with the alphabetical order of the names, with gaps between some
     * groups, such as between alertsPortraitBackground and black.
     */
    public static int alarmGridNormal = 2131099675;
    public static int alertsBackground = 2131099676;
    public static int alertsBtnIcon = 2131099677;
    public static int alertsBtnIconDisabled = 2131099678;
    public static int alertsDayTitle = 2131099679;
    public static int alertsDayTitleSelected = 2131099680;
    public static int alertsDayTitleText2 = 2131099681;
    public static int alertsPanel = 2131099682;
    public static int alertsPortraitBackground = 2131099683;
    public static int black = 2131099690;
    public static int black_overlay = 2131099691;
    public static int blocksHelpImgBck = 2131099692;
    public static int blocksHelpImgFwd = 2131099693;
    public static int btn_grey_down = 2131099704;
    public static int btn_transp_down = 2131099705;
    public static int camIpAddrBox = 2131099710;
    public static int camStatusInfoBck = 2131099711;
    public static int camStatusInfoOutline = 2131099712;
    public static int camStatusInfoProgress = 2131099713;
    public static int camStatusWarnBck = 2131099714;
    public static int camStatusWarnText = 2131099715;
    public static int camStatusWelcomeBck = 2131099716;
    public static int colorAccent = 2131099721;
    public static int colorAccentLight = 2131099722;
    public static int colorAlert = 2131099723;
    public static int colorAlertDark = 2131099724;
    public static int colorAlertLight = 2131099725;
    public static int colorApp = 2131099726;
    public static int colorControlNormal = 2131099727;
    public static int colorError = 2131099728;
    public static int colorGraySemitransparent = 2131099729;
    public static int colorGrayText = 2131099730;
    public static int colorHintText = 2131099731;
    public static int colorOnError = 2131099732;
    public static int colorOnPrimary = 2131099733;
    public static int colorOnSecondary = 2131099734;
    public static int colorPrimary = 2131099735;
    public static int colorPrimaryDark = 2131099736;
    public static int colorPrimaryLight = 2131099737;
    public static int colorRowTouched = 2131099738;
    public static int colorTitleText = 2131099739;
    public static int colorToolbar = 2131099740;
    public static int color_status_bar = 2131099741;
    public static int connSpeedProgText = 2131099766;
    public static int connSpeedProgress = 2131099767;
    public static int drawerTopBackground = 2131099810;
    public static int fui_linkColor = 2131099825;
    public static int gray_400 = 2131099827;
    public static int gray_600 = 2131099828;
    public static int grey_050 = 2131099829;
    public static int grey_1 = 2131099830;
    public static int grey_100 = 2131099831;
    public static int grey_200 = 2131099832;
    public static int grey_3 = 2131099833;
    public static int grey_300 = 2131099834;
    public static int grey_400 = 2131099835;
    public static int grey_5 = 2131099836;
    public static int grey_500 = 2131099837;
    public static int grey_600 = 2131099838;
    public static int grey_7 = 2131099839;
    public static int grey_700 = 2131099840;
    public static int grey_800 = 2131099841;
    public static int grey_9 = 2131099842;
    public static int grey_900 = 2131099843;
    public static int grey_b = 2131099844;
    public static int grey_d = 2131099845;
    public static int grey_e = 2131099846;
    public static int helpGestureBackground = 2131099847;
    public static int helpGestureBtnsBck = 2131099848;
    public static int helpGestureNavigation = 2131099849;
    public static int helpGestureStatus = 2131099850;
    public static int helpGestureTouch = 2131099851;
    public static int light_blue_400 = 2131099854;
    public static int light_blue_600 = 2131099855;
    public static int light_blue_900 = 2131099856;
    public static int light_blue_A200 = 2131099857;
    public static int light_blue_A400 = 2131099858;
    public static int loginInfoHighlight = 2131099859;
    /**
     * The IDs jump ahead here and then continue rising to the last field.
     */
    public static int monBtnIcon = 2131100459;
    public static int monInstructionsGradient = 2131100460;
    public static int monPortraitBackground = 2131100461;
    public static int monWelcomeBck = 2131100462;
    public static int monitorBackground = 2131100463;
    public static int monitorPanel = 2131100464;
    public static int previewBtnUp = 2131100524;
    public static int preview_gradient = 2131100525;
    public static int schedulerRowActive = 2131100536;
    public static int schedulerRowBackground = 2131100537;
    public static int schedulerRowLine = 2131100538;
    public static int schedulerRowSelected = 2131100539;
    public static int screenSlideBtn = 2131100540;
    public static int screenSlideDotsInactive = 2131100541;
    public static int screenSlideSkip = 2131100542;
    public static int screenSlideText = 2131100543;
    public static int selectedItemStatusBar = 2131100548;
    public static int selectedItemToolbar = 2131100549;
    public static int shareRowTitle = 2131100550;
    public static int shareRowTitleSelected = 2131100551;
    public static int shareRowTitleTouched = 2131100552;
    public static int shareWaitBackground = 2131100553;
    public static int shareWaitIcon = 2131100554;
    public static int videoInfoBox = 2131100563;
    public static int white = 2131100564;
    public static int widgetBackground = 2131100565;
    public static int widgetBtnDisabled = 2131100566;
    public static int wifiGraphNoInet = 2131100567;
    public static int wifiGraphNoInfo = 2131100568;
    public static int wifiGraphNotWifi = 2131100569;
    public static int wifiGraphWifi0 = 2131100570;
    public static int wifiGraphWifi1 = 2131100571;
    public static int wifiGraphWifi2 = 2131100572;
    public static int wifiGraphWifi3 = 2131100573;

    /**
     * Private so the class is used only through its static fields.
     */
    private ResourceIds3() {
    }
}
