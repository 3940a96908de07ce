/*
 * Holds a table of named integer identifiers as static fields of one class that cannot be
 * instantiated. Code elsewhere reads a field by name to get its number. The names fall into prefix
 * groups such as activity, bottom_sheet, box, dialog, fragment, pref_dialog and row, plus a few
 * single entries. Listed in this order, the names run alphabetically and their values ascend.
 */
package unnamed;

/**
 * The class is final and has only static members, so it serves purely as a namespace for these
 * identifiers.
 */
public final class LayoutRes {
    /**
     * None of the fields is final, so any code can reassign one at run time, and each read returns
     * whatever value the field holds at that moment.
     */
    public static int activity_about = 2131492892;

    /**
     * The private constructor blocks instances, so the fields can only be reached statically
     * through the class name.
     */
    private LayoutRes() {
    }

    /**
     * Several names carry a numeric suffix, which is part of the name itself and is kept as
     * written.
     */
    public static int activity_alerts2 = 2131492893;

    public static int activity_buy2 = 2131492894;

    public static int activity_cam_pref_events = 2131492895;

    public static int activity_cam_pref_log_days = 2131492896;

    public static int activity_cam_preferences = 2131492897;

    public static int activity_cam_status2 = 2131492898;

    public static int activity_connection_info = 2131492899;

    public static int activity_decide = 2131492900;

    public static int activity_delay = 2131492901;

    public static int activity_help = 2131492902;

    public static int activity_location_permission = 2131492903;

    public static int activity_login_info = 2131492904;

    public static int activity_monitor = 2131492905;

    public static int activity_preview_hot = 2131492906;

    public static int activity_rtc_call = 2131492907;

    public static int activity_screen_slide = 2131492908;

    /**
     * The bottom_sheet group continues after the activity group, and the values keep ascending
     * across the boundary between the two groups.
     */
    public static int bottom_sheet_perm_essent = 2131492910;

    public static int bottom_sheet_perm_location = 2131492911;

    public static int bottom_sheet_perm_notifs = 2131492912;

    /**
     * The box entries form their own prefix group and share its ascending run of values.
     */
    public static int box_alert_day_title = 2131492913;

    public static int box_alert_images = 2131492914;

    public static int box_alert_img_frame = 2131492915;

    public static int box_alert_videos = 2131492916;

    public static int box_line_warning = 2131492917;

    public static int box_monitor = 2131492918;

    public static int box_monitor_ad = 2131492919;

    public static int box_monitor_camera_off = 2131492920;

    /**
     * The dialog group follows the box group with higher values.
     */
    public static int dialog_edit_text = 2131492944;

    public static int dialog_number_picker = 2131492945;

    public static int dialog_progress = 2131492946;

    public static int dialog_with_checkbox = 2131492947;

    /**
     * The fragment entries make up the largest prefix group in the table.
     */
    public static int fragment_about = 2131492949;

    public static int fragment_alerts2 = 2131492950;

    public static int fragment_cam_overlay1 = 2131492951;

    public static int fragment_cam_pref_blocks = 2131492952;

    public static int fragment_cam_pref_info = 2131492953;

    public static int fragment_cam_pref_ip_addr = 2131492954;

    public static int fragment_cam_pref_sched_days = 2131492955;

    public static int fragment_cam_pref_sched_times = 2131492956;

    public static int fragment_cam_preview = 2131492957;

    public static int fragment_cam_status = 2131492958;

    public static int fragment_conn_speed = 2131492959;

    public static int fragment_export_alerts = 2131492960;

    public static int fragment_help = 2131492961;

    public static int fragment_images_preview = 2131492962;

    public static int fragment_location_permission = 2131492963;

    public static int fragment_lock_screen = 2131492964;

    public static int fragment_monitor_instructions = 2131492965;

    public static int fragment_page_preview = 2131492966;

    public static int fragment_rtc_controls = 2131492967;

    public static int fragment_rtc_hud = 2131492968;

    public static int fragment_screen_slide = 2131492969;

    public static int fragment_sharing = 2131492970;

    public static int fragment_tip_alerts_a_1 = 2131492971;

    public static int fragment_tip_alerts_a_2 = 2131492972;

    public static int fragment_tip_alerts_b_1 = 2131492973;

    public static int fragment_tip_alerts_b_2 = 2131492974;

    public static int fragment_tip_monitor_1 = 2131492975;

    public static int fragment_tip_monitor_2 = 2131492976;

    public static int fragment_tip_preview = 2131492977;

    public static int fragment_tip_rtc = 2131492978;

    public static int fragment_videos_preview = 2131492979;

    public static int fragment_wifi_info = 2131492980;

    /**
     * This single-entry name sits alphabetically between the fragment and pref groups and keeps
     * the ascending order.
     */
    public static int navig_header = 2131493061;

    /**
     * Most pref names share the pref_dialog prefix, and pref_extended_switch closes the group.
     */
    public static int pref_dialog_color = 2131493078;

    public static int pref_dialog_color_item = 2131493079;

    public static int pref_dialog_focus = 2131493080;

    public static int pref_dialog_live_feed = 2131493081;

    public static int pref_dialog_overheat = 2131493082;

    public static int pref_dialog_seekbar = 2131493083;

    public static int pref_dialog_siren = 2131493084;

    public static int pref_dialog_torch = 2131493085;

    public static int pref_dialog_user_password = 2131493086;

    public static int pref_dialog_zoom = 2131493087;

    public static int pref_extended_switch = 2131493088;

    /**
     * The row entries form a contiguous prefix group and are followed by two single entries.
     */
    public static int row_cam_status_info = 2131493105;

    public static int row_event_logs = 2131493106;

    public static int row_events = 2131493107;

    public static int row_ping_speed = 2131493108;

    public static int row_prefs_siren = 2131493109;

    public static int row_scheduler_day = 2131493110;

    public static int row_scheduler_time = 2131493111;

    public static int row_sharing = 2131493112;

    public static int row_time_marks = 2131493113;

    public static int slider_unlock_bar = 2131493117;

    /**
     * The last entry holds the highest value in the table.
     */
    public static int widget = 2131493119;
}
