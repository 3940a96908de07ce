/*
 * Keeps a flat table of named int identifiers, each a public static field set from a hex literal,
 * inside a class that cannot be instantiated. There are no methods: other code reads the fields
 * directly by name, and the class itself never reads or writes them. Field names run in ASCII byte
 * order, and the values rise strictly along that same order, so no two fields hold the same
 * number. The values are not contiguous: runs of consecutive numbers alternate with skipped ones.
 * Because the fields are static but not final, they are shared, reassignable state rather than
 * compile-time constants.
 */
package unnamed;

/**
 * Declared final with only a private constructor, so the class works purely as a namespace: it
 * cannot be subclassed, no instance of it is ever made, and every field is reached as
 * ViewIds.name. Every value shares the high half 0x7f09 and differs only in the low 16 bits, from
 * 0x000e up to 0x0491. Each value is below 0x80000000, so all are positive ints.
 */
public final class ViewIds {

    /**
     * Empty and private, so code outside the class cannot create an instance, and nothing inside
     * the class calls it either.
     */
    private ViewIds() {
    }

    /**
     * The five about_ fields take the consecutive values 0x7f09000e to 0x7f090012, one apart. They
     * are not final, so they are not constant expressions. Each read fetches the field's current
     * value at run time, so a reassignment anywhere is seen by every later read. None of them can
     * serve as a case label in a switch statement, which Java only accepts with constant
     * expressions.
     */
    public static int about_activity_fragment = 0x7f09000e;
    public static int about_privacy_policy = 0x7f09000f;
    public static int about_show_gdpr_form = 0x7f090010;
    public static int about_terms_of_service = 0x7f090011;
    public static int about_version = 0x7f090012;
    /**
     * The action_ fields do not continue straight on from 0x7f090012. The first is 0x7f09003a,
     * which leaves the 39 numbers 0x7f090013 through 0x7f090039 held by no field in this class.
     * New entries therefore cannot be numbered just by adding one to the previous field. Each
     * value must be checked against both neighbours so that the rising order, and with it
     * uniqueness, still holds.
     */
    public static int action_alarms_delete = 0x7f09003a;
    public static int action_alarms_grid = 0x7f09003b;
    public static int action_alarms_grouping = 0x7f09003c;
    public static int action_alarms_save = 0x7f09003d;
    public static int action_alarms_share = 0x7f09003e;
    /**
     * Values also break inside one prefix group: action_alarms_share is 0x7f09003e and
     * action_event_logs_delete is 0x7f090049, skipping ten numbers. A numeric gap therefore does
     * not mark a change of prefix, and a prefix change does not always come with a gap.
     */
    public static int action_event_logs_delete = 0x7f090049;
    public static int action_event_logs_download = 0x7f09004a;
    public static int action_event_logs_share = 0x7f09004b;
    public static int action_events_download = 0x7f09004c;
    public static int action_events_filter = 0x7f09004d;
    public static int action_events_share = 0x7f09004e;
    public static int action_help_simple = 0x7f09004f;
    /**
     * Another break: 0x7f09004f is followed by 0x7f090056, leaving the six numbers 0x50 through
     * 0x55 in the low byte without a field. The next three action_ entries then run on
     * consecutively to 0x7f090059.
     */
    public static int action_scheduler_edit = 0x7f090056;
    public static int action_share_delete = 0x7f090057;
    public static int action_smarthome_help = 0x7f090058;
    public static int action_smarthome_help_advanced = 0x7f090059;
    public static int action_smarthome_help_ga = 0x7f09005a;
    public static int action_smarthome_help_ip = 0x7f09005b;
    /**
     * Only one number is skipped between these two: 0x7f09005e, then 0x7f090060.
     */
    public static int activity_cam_preview = 0x7f09005e;
    public static int activity_mon_rtc_call = 0x7f090060;
    /**
     * From here to alert_videos_screen_container, the values run unbroken from 0x7f090065 to
     * 0x7f090091. That is 45 fields on 45 consecutive numbers, and the alerts_ fields below carry
     * the same run on to 0x7f09009b without a gap.
     */
    public static int alert_box_frame = 0x7f090065;
    public static int alert_image_box_grid = 0x7f090066;
    public static int alert_image_box_image = 0x7f090067;
    public static int alert_image_box_mark = 0x7f090068;
    /**
     * In ASCII order '_' (0x5F) sorts before 's' (0x73). That is why every alert_image_box_ name
     * comes before the alert_images_box_ names, and the values follow: alert_image_box_mark is
     * 0x7f090068 and alert_images_box_date is 0x7f090069.
     */
    public static int alert_images_box_date = 0x7f090069;
    public static int alert_images_box_panel = 0x7f09006a;
    public static int alert_images_box_play_btn = 0x7f09006b;
    public static int alert_images_box_progress_text = 0x7f09006c;
    public static int alert_images_box_slider = 0x7f09006d;
    public static int alert_images_box_slider_progress = 0x7f09006e;
    public static int alert_images_box_speed_btn = 0x7f09006f;
    public static int alert_images_viewpager = 0x7f090070;
    public static int alert_preview_bottomshadow2 = 0x7f090071;
    public static int alert_preview_controls2 = 0x7f090072;
    public static int alert_preview_grid = 0x7f090073;
    public static int alert_preview_image = 0x7f090074;
    public static int alert_preview_rotate = 0x7f090075;
    public static int alert_preview_topshadow2 = 0x7f090076;
    /**
     * The names compare character by character. After the shared alert_preview_ stem, 't' in
     * topshadow2 sorts before 'v' in video_backward5, so 0x7f090076 comes before 0x7f090077. The
     * digit suffixes are part of the name and take no special numeric sorting.
     */
    public static int alert_preview_video_backward5 = 0x7f090077;
    public static int alert_preview_video_forward10 = 0x7f090078;
    public static int alert_preview_viewpager2 = 0x7f090079;
    public static int alert_subtitle = 0x7f09007a;
    public static int alert_subtitle_arrow = 0x7f09007b;
    public static int alert_subtitle_count = 0x7f09007c;
    public static int alert_subtitle_progress = 0x7f09007d;
    public static int alert_video_preview_bottomshadow = 0x7f09007e;
    public static int alert_video_preview_controls = 0x7f09007f;
    public static int alert_video_preview_cover = 0x7f090080;
    public static int alert_video_preview_grid = 0x7f090081;
    public static int alert_video_preview_screen = 0x7f090082;
    public static int alert_video_preview_screen_overlay = 0x7f090083;
    public static int alert_video_preview_topshadow = 0x7f090084;
    public static int alert_videos_box_backward5 = 0x7f090085;
    public static int alert_videos_box_date = 0x7f090086;
    public static int alert_videos_box_forward10 = 0x7f090087;
    public static int alert_videos_box_grid = 0x7f090088;
    public static int alert_videos_box_mark = 0x7f090089;
    public static int alert_videos_box_panel = 0x7f09008a;
    public static int alert_videos_box_play_btn = 0x7f09008b;
    public static int alert_videos_box_progress_text = 0x7f09008c;
    public static int alert_videos_box_slider = 0x7f09008d;
    public static int alert_videos_box_slider_progress = 0x7f09008e;
    public static int alert_videos_box_snapshot = 0x7f09008f;
    public static int alert_videos_box_speed_btn = 0x7f090090;
    public static int alert_videos_screen_container = 0x7f090091;
    public static int alerts_appbar = 0x7f090092;
    public static int alerts_coordinator2 = 0x7f090093;
    public static int alerts_fragment_container2 = 0x7f090094;
    public static int alerts_loading2 = 0x7f090095;
    public static int alerts_main_layout = 0x7f090096;
    public static int alerts_normal_root2 = 0x7f090097;
    public static int alerts_preview_images_toolbar = 0x7f090098;
    public static int alerts_preview_videos_toolbar = 0x7f090099;
    public static int alerts_progress4 = 0x7f09009a;
    public static int alerts_recycler2 = 0x7f09009b;
    /**
     * Names mix camelCase and snake_case, and ordering stays plain byte order across both styles.
     * appIsRunningText sits after alerts_recycler2 because 'p' sorts after 'l' at the second
     * character. Its value 0x7f0900a7 also lies above 0x7f09009b, with eleven numbers skipped
     * between them.
     */
    public static int appIsRunningText = 0x7f0900a7;
    /**
     * Short unprefixed names such as both, error, info, message, none and warning sit in the same
     * table and follow the same ordering rule as the prefixed groups. Here both takes 0x7f0900b8
     * between appIsRunningText and box_camera_off.
     */
    public static int both = 0x7f0900b8;
    public static int box_camera_off = 0x7f0900be;
    public static int box_camera_off_line1 = 0x7f0900bf;
    public static int box_camera_off_line2 = 0x7f0900c0;
    public static int box_camera_off_progress = 0x7f0900c1;
    public static int box_event_color = 0x7f0900c3;
    public static int box_event_logs_img = 0x7f0900c4;
    public static int box_event_text = 0x7f0900c5;
    public static int box_event_time = 0x7f0900c6;
    public static int box_log_days_line1 = 0x7f0900c7;
    public static int box_sharing_img = 0x7f0900c8;
    public static int box_sharing_line1 = 0x7f0900c9;
    public static int box_sharing_line2 = 0x7f0900ca;
    /**
     * The button_ fields are spread out: 0x7f0900d3, 0x7f0900d7, then 0x7f0900da to 0x7f0900de,
     * and buttons_rtccall_container at 0x7f0900e0. Gaps of three, two and one number fall inside
     * what reads as a single group.
     */
    public static int button_camera = 0x7f0900d3;
    public static int button_monitor = 0x7f0900d7;
    public static int button_rtccall_disconnect = 0x7f0900da;
    public static int button_rtccall_info = 0x7f0900db;
    public static int button_rtccall_mic = 0x7f0900dc;
    public static int button_rtccall_mute = 0x7f0900dd;
    public static int button_rtccall_record = 0x7f0900de;
    public static int buttons_rtccall_container = 0x7f0900e0;
    /**
     * The buy_ fields fill 0x7f0900e1 through 0x7f0900ef with no gap, 15 fields in all. They begin
     * right after 0x7f0900e0, so this run joins the one before it.
     */
    public static int buy_noads1y_appbar = 0x7f0900e1;
    public static int buy_noads1y_bought = 0x7f0900e2;
    public static int buy_noads1y_btn = 0x7f0900e3;
    public static int buy_noads1y_hd_limit = 0x7f0900e4;
    public static int buy_noads1y_longer_history = 0x7f0900e5;
    public static int buy_noads1y_longer_video = 0x7f0900e6;
    public static int buy_noads1y_pending = 0x7f0900e7;
    public static int buy_noads1y_price = 0x7f0900e8;
    public static int buy_noads1y_scroll = 0x7f0900e9;
    public static int buy_noads1y_title = 0x7f0900ea;
    public static int buy_noads1y_transaction_progress2 = 0x7f0900eb;
    public static int buy_noads1y_why_1y = 0x7f0900ec;
    public static int buy_wait_progress = 0x7f0900ed;
    public static int buy_wait_progress_cover = 0x7f0900ee;
    public static int buy_wait_text = 0x7f0900ef;
    /**
     * The cam_ and camera_ fields, together with camstatus_, cover 0x7f0900f2 through 0x7f090133
     * with no gap: 66 fields on 66 consecutive numbers.
     */
    public static int cam_info_basic = 0x7f0900f2;
    public static int cam_info_batt_opt = 0x7f0900f3;
    public static int cam_info_charger = 0x7f0900f4;
    public static int cam_info_lock = 0x7f0900f5;
    public static int cam_info_main_warning = 0x7f0900f6;
    public static int cam_info_no_essential_perms = 0x7f0900f7;
    public static int cam_info_no_mon_box = 0x7f0900f8;
    public static int cam_info_no_mon_email = 0x7f0900f9;
    public static int cam_info_no_overlay = 0x7f0900fa;
    public static int cam_keep_on_screen = 0x7f0900fb;
    public static int cam_onoff_block = 0x7f0900fc;
    public static int cam_onoff_progress = 0x7f0900fd;
    public static int cam_onoff_switch = 0x7f0900fe;
    public static int cam_perm1_camera = 0x7f0900ff;
    /**
     * Here the count crosses a digit boundary: cam_perm1_camera is 0x7f0900ff and
     * cam_perm1_continue_btn is 0x7f090100. Adding one to 0xff carries into the next pair of hex
     * digits, so the third byte changes from 00 to 01 without any break in the sequence.
     */
    public static int cam_perm1_continue_btn = 0x7f090100;
    public static int cam_perm1_external_storage = 0x7f090101;
    public static int cam_perm1_location = 0x7f090102;
    public static int cam_perm1_microphone = 0x7f090103;
    public static int cam_perm1_ontop = 0x7f090104;
    public static int cam_perm1_skip_btn = 0x7f090105;
    public static int cam_perm3_continue_btn = 0x7f090106;
    public static int cam_perm3_skip_btn = 0x7f090107;
    public static int cam_perm4_continue_btn = 0x7f090108;
    public static int cam_perm4_skip_btn = 0x7f090109;
    /**
     * Many cam_pref_info_ names come in pairs, one plain and one ending in _text. In byte order
     * the plain name is a prefix of the other, and a name always sorts before any longer name that
     * starts with it. So cam_pref_info_batt_perc is 0x7f09010c and cam_pref_info_batt_perc_text is
     * 0x7f09010d.
     */
    public static int cam_pref_info_androidver = 0x7f09010a;
    public static int cam_pref_info_appver = 0x7f09010b;
    public static int cam_pref_info_batt_perc = 0x7f09010c;
    public static int cam_pref_info_batt_perc_text = 0x7f09010d;
    public static int cam_pref_info_batt_score = 0x7f09010e;
    public static int cam_pref_info_batt_score_text = 0x7f09010f;
    public static int cam_pref_info_batt_temp = 0x7f090110;
    public static int cam_pref_info_batt_temp_text = 0x7f090111;
    public static int cam_pref_info_build = 0x7f090112;
    public static int cam_pref_info_freebytes = 0x7f090113;
    public static int cam_pref_info_internal = 0x7f090114;
    public static int cam_pref_info_internal_text = 0x7f090115;
    public static int cam_pref_info_local_time = 0x7f090116;
    public static int cam_pref_info_local_time_text = 0x7f090117;
    public static int cam_pref_info_location = 0x7f090118;
    public static int cam_pref_info_location_text = 0x7f090119;
    public static int cam_pref_info_manufacturer = 0x7f09011a;
    public static int cam_pref_info_manufacturer_text = 0x7f09011b;
    public static int cam_pref_info_model = 0x7f09011c;
    public static int cam_pref_info_model_text = 0x7f09011d;
    public static int cam_pref_info_status = 0x7f09011e;
    public static int cam_pref_info_wifi = 0x7f09011f;
    public static int cam_pref_info_wifi_text = 0x7f090120;
    public static int cam_prefs_appbar = 0x7f090121;
    public static int cam_prefs_fragment = 0x7f090122;
    public static int cam_status_btn_preview = 0x7f090123;
    public static int cam_status_btn_screensaver = 0x7f090124;
    public static int cam_status_buttons = 0x7f090125;
    public static int cam_status_fragment_container = 0x7f090126;
    public static int cam_status_screensaver_progress = 0x7f090127;
    public static int cam_status_txt_screensaver = 0x7f090128;
    public static int cam_update_available = 0x7f090129;
    public static int camera_preview_add = 0x7f09012a;
    public static int camera_preview_bottom_buttons = 0x7f09012b;
    public static int camera_preview_done = 0x7f09012c;
    public static int camera_preview_info = 0x7f09012d;
    public static int camera_preview_inner = 0x7f09012e;
    public static int camera_preview_mpx = 0x7f09012f;
    public static int camera_preview_progress = 0x7f090130;
    public static int camera_preview_switch_cam = 0x7f090131;
    public static int camstatus_appbar = 0x7f090132;
    public static int camstatus_content = 0x7f090133;
    /**
     * After camstatus_content at 0x7f090133, the next value is 0x7f090157. The 35 numbers from
     * 0x134 to 0x156 in the low bits belong to no field here. The five connInfo fields then take
     * 0x157 to 0x15b in order.
     */
    public static int connInfoBtnLeft = 0x7f090157;
    public static int connInfoBtnRight = 0x7f090158;
    public static int connInfoDots = 0x7f090159;
    public static int connInfoPager = 0x7f09015a;
    public static int connInfoRoot = 0x7f09015b;
    /**
     * The nine decide_ fields occupy 0x7f090172 to 0x7f09017a consecutively. The dialog fields
     * below start at 0x7f090184 after a gap of nine numbers.
     */
    public static int decide_build_no = 0x7f090172;
    public static int decide_explain = 0x7f090173;
    public static int decide_guideline = 0x7f090174;
    public static int decide_no_monitor_text = 0x7f090175;
    public static int decide_progress = 0x7f090176;
    public static int decide_progress_text = 0x7f090177;
    public static int decide_root_view = 0x7f090178;
    public static int decide_sign_out = 0x7f090179;
    public static int decide_text = 0x7f09017a;
    /**
     * The eleven dialog fields run 0x7f090184 to 0x7f09018e without a break. dialogMessage comes
     * before dialogMessageName because it is the shorter string with the same start.
     */
    public static int dialogCheckbox = 0x7f090184;
    public static int dialogEditName = 0x7f090185;
    public static int dialogEditPwd = 0x7f090186;
    public static int dialogEditText = 0x7f090187;
    public static int dialogMessage = 0x7f090188;
    public static int dialogMessageName = 0x7f090189;
    public static int dialogMessagePwd = 0x7f09018a;
    public static int dialogNumberMessage = 0x7f09018b;
    public static int dialogNumberPicker = 0x7f09018c;
    public static int dialogProgressBar = 0x7f09018d;
    public static int dialogProgressPercent = 0x7f09018e;
    public static int divider = 0x7f090198;
    public static int divider2 = 0x7f090199;
    public static int drawer_header_line1 = 0x7f0901a2;
    public static int drawer_header_line2 = 0x7f0901a3;
    public static int drawer_layout_cam = 0x7f0901a4;
    public static int drawer_layout_mon = 0x7f0901a5;
    public static int error = 0x7f0901bb;
    public static int export_alerts_progress = 0x7f0901c0;
    public static int export_alerts_title = 0x7f0901c1;
    /**
     * The fragConSpeed and fragMon fields form one unbroken run from 0x7f0901d0 to 0x7f0901e1, 18
     * fields. fragMonSpeedCamTitle2 precedes fragMonpeedCamTitle3 because uppercase 'S' (0x53)
     * sorts before lowercase 'p' (0x70), and the values agree: 0x7f0901e0, then 0x7f0901e1.
     */
    public static int fragConSpeedCamArc = 0x7f0901d0;
    public static int fragConSpeedCamPing1 = 0x7f0901d1;
    public static int fragConSpeedCamPing2 = 0x7f0901d2;
    public static int fragConSpeedCamPing3 = 0x7f0901d3;
    public static int fragConSpeedCamTitle = 0x7f0901d4;
    public static int fragConSpeedCamTitle2 = 0x7f0901d5;
    public static int fragConSpeedCamTitle3 = 0x7f0901d6;
    public static int fragConSpeedCheckBtn = 0x7f0901d7;
    public static int fragConSpeedGuide = 0x7f0901d8;
    public static int fragConSpeedMonArc = 0x7f0901d9;
    public static int fragConSpeedMonPing1 = 0x7f0901da;
    public static int fragConSpeedMonPing2 = 0x7f0901db;
    public static int fragConSpeedMonPing3 = 0x7f0901dc;
    public static int fragConSpeedMonTitle = 0x7f0901dd;
    public static int fragConSpeedMonTitle2 = 0x7f0901de;
    public static int fragConSpeedMonTitle3 = 0x7f0901df;
    public static int fragMonSpeedCamTitle2 = 0x7f0901e0;
    public static int fragMonpeedCamTitle3 = 0x7f0901e1;
    public static int fullscreen_video_view = 0x7f0901e7;
    public static int headerView = 0x7f0901f2;
    /**
     * The help_ fields fill 0x7f0901f6 to 0x7f09020e, 25 consecutive numbers. This run crosses
     * from 0x1ff to 0x200 in the low bits, the same kind of carry seen where the low byte wraps
     * from ff to 00.
     */
    public static int help_activity_fragment = 0x7f0901f6;
    public static int help_alerts_arrows = 0x7f0901f7;
    public static int help_alerts_horizontal_guide = 0x7f0901f8;
    public static int help_alerts_stillcam = 0x7f0901f9;
    public static int help_alerts_vertical_guide = 0x7f0901fa;
    public static int help_alerts_videocam = 0x7f0901fb;
    public static int help_fragment_appbar = 0x7f0901fc;
    public static int help_fragment_buttons = 0x7f0901fd;
    public static int help_fragment_cancel_button = 0x7f0901fe;
    public static int help_fragment_ok_button = 0x7f0901ff;
    public static int help_fragment_scroll = 0x7f090200;
    public static int help_fragment_text = 0x7f090201;
    public static int help_fragment_title = 0x7f090202;
    public static int help_gesture_btn_done = 0x7f090203;
    public static int help_gesture_btn_next = 0x7f090204;
    public static int help_gesture_btn_prev = 0x7f090205;
    public static int help_gesture_btns = 0x7f090206;
    public static int help_gesture_hand = 0x7f090207;
    public static int help_gesture_text1 = 0x7f090208;
    public static int help_gesture_touch = 0x7f090209;
    public static int help_monitor_down_arrow = 0x7f09020a;
    public static int help_monitor_up_arrow = 0x7f09020b;
    public static int help_pager = 0x7f09020c;
    public static int help_preview_left_margin = 0x7f09020d;
    public static int help_preview_top_margin = 0x7f09020e;
    public static int horizontalBar = 0x7f090215;
    public static int horizontalValue = 0x7f090216;
    public static int info = 0x7f090223;
    /**
     * The ten intro_ fields take 0x7f090225 to 0x7f09022e consecutively. The next field,
     * landscape_guideline, jumps to 0x7f090238.
     */
    public static int intro_btn_finish = 0x7f090225;
    public static int intro_btn_next = 0x7f090226;
    public static int intro_btn_prev = 0x7f090227;
    public static int intro_dots = 0x7f090228;
    public static int intro_img = 0x7f090229;
    public static int intro_progress = 0x7f09022a;
    public static int intro_progress_text = 0x7f09022b;
    public static int intro_text = 0x7f09022c;
    public static int intro_title = 0x7f09022d;
    public static int intro_top_text = 0x7f09022e;
    public static int landscape_guideline = 0x7f090238;
    public static int line1 = 0x7f09023f;
    public static int line2 = 0x7f090240;
    public static int line_warning_button = 0x7f090242;
    public static int line_warning_cross = 0x7f090243;
    public static int line_warning_text = 0x7f090244;
    /**
     * The location_permission_, logDays/logEvents, log_ and login_ fields together cover
     * 0x7f090249 to 0x7f090268 with no gap, 32 fields. So three prefixes share one run, and a run
     * can span several naming styles.
     */
    public static int location_permission_appbar = 0x7f090249;
    public static int location_permission_bottom = 0x7f09024a;
    public static int location_permission_button_left = 0x7f09024b;
    public static int location_permission_button_right = 0x7f09024c;
    public static int location_permission_dots = 0x7f09024d;
    public static int location_permission_image = 0x7f09024e;
    public static int location_permission_left = 0x7f09024f;
    public static int location_permission_rootview = 0x7f090250;
    public static int location_permission_space = 0x7f090251;
    public static int location_permission_text1 = 0x7f090252;
    public static int location_permission_text2 = 0x7f090253;
    public static int location_permission_text3 = 0x7f090254;
    public static int location_permission_text4 = 0x7f090255;
    public static int location_permission_title = 0x7f090256;
    public static int location_permission_viewpager = 0x7f090257;
    /**
     * An uppercase letter sorts before '_', so logDaysEmptyText (0x7f090258) and logEventsListView
     * (0x7f09025b) both precede log_days_appbar (0x7f09025c). The 'D' at the fourth character is
     * 0x44, which is lower than 0x5F for '_'. Inserting a name means comparing it byte by byte in
     * this way, not by reading it as words.
     */
    public static int logDaysEmptyText = 0x7f090258;
    public static int logDaysListView = 0x7f090259;
    public static int logEventsEmptyText = 0x7f09025a;
    public static int logEventsListView = 0x7f09025b;
    public static int log_days_appbar = 0x7f09025c;
    public static int log_days_swipe = 0x7f09025d;
    public static int log_events_appbar = 0x7f09025e;
    public static int log_events_swipe = 0x7f09025f;
    public static int login_info_button = 0x7f090260;
    public static int login_info_card1 = 0x7f090261;
    public static int login_info_card2 = 0x7f090262;
    public static int login_info_do_not_show_again = 0x7f090263;
    public static int login_info_layout2 = 0x7f090264;
    public static int login_info_text1 = 0x7f090265;
    public static int login_info_text2 = 0x7f090266;
    public static int login_info_text3 = 0x7f090267;
    public static int login_info_title = 0x7f090268;
    public static int mainLockBackground = 0x7f09026c;
    public static int mainLockLayout = 0x7f09026d;
    public static int message = 0x7f090289;
    /**
     * The mon_ and monitor_ fields run unbroken from 0x7f09028c to 0x7f0902b7, 44 fields. monitor_
     * sorts after every mon_ name because 'i' follows '_' in ASCII, so monitor_ad_root is
     * 0x7f0902af, right after mon_topbar_shadow.
     */
    public static int mon_appbar = 0x7f09028c;
    public static int mon_batt_ic = 0x7f09028d;
    public static int mon_batt_perc = 0x7f09028e;
    public static int mon_batt_temp = 0x7f09028f;
    public static int mon_camera_off_box = 0x7f090290;
    public static int mon_home_ic = 0x7f090291;
    public static int mon_hot_image = 0x7f090292;
    public static int mon_img_containter = 0x7f090293;
    public static int mon_img_turn_off = 0x7f090294;
    public static int mon_img_turn_off_bck = 0x7f090295;
    public static int mon_instr_guide_vert = 0x7f090296;
    /**
     * Within the mon_instr_ entries, the letter after instr_ decides the order before the digit
     * does. All n fields come first (0x297 to 0x29a), then all p fields (0x29b to 0x29e), then the
     * t fields (0x29f, 0x2a0).
     */
    public static int mon_instr_n1 = 0x7f090297;
    public static int mon_instr_n2 = 0x7f090298;
    public static int mon_instr_n3 = 0x7f090299;
    public static int mon_instr_n4 = 0x7f09029a;
    public static int mon_instr_p1 = 0x7f09029b;
    public static int mon_instr_p2 = 0x7f09029c;
    public static int mon_instr_p3 = 0x7f09029d;
    public static int mon_instr_p4 = 0x7f09029e;
    public static int mon_instr_t1 = 0x7f09029f;
    public static int mon_instr_t2 = 0x7f0902a0;
    public static int mon_instructions_card = 0x7f0902a1;
    public static int mon_instructions_demo = 0x7f0902a2;
    public static int mon_instructions_demo_btn = 0x7f0902a3;
    public static int mon_instructions_frame = 0x7f0902a4;
    public static int mon_line_warning = 0x7f0902a5;
    public static int mon_loading = 0x7f0902a6;
    public static int mon_low_storage_alert = 0x7f0902a7;
    public static int mon_online_spot = 0x7f0902a8;
    public static int mon_panel_container = 0x7f0902a9;
    public static int mon_preview_image = 0x7f0902aa;
    public static int mon_preview_rotate = 0x7f0902ab;
    public static int mon_recycler = 0x7f0902ac;
    public static int mon_shared_by = 0x7f0902ad;
    public static int mon_topbar_shadow = 0x7f0902ae;
    public static int monitor_ad_root = 0x7f0902af;
    public static int monitor_alerts_count = 0x7f0902b0;
    public static int monitor_box_ad_loading = 0x7f0902b1;
    public static int monitor_btn_alerts = 0x7f0902b2;
    public static int monitor_btn_power_on = 0x7f0902b3;
    public static int monitor_btn_setting = 0x7f0902b4;
    public static int monitor_btn_video = 0x7f0902b5;
    public static int monitor_device_name = 0x7f0902b6;
    public static int monitor_image_time = 0x7f0902b7;
    /**
     * The 17 navig_ fields fill 0x7f0902d9 to 0x7f0902e9 consecutively. The two navig_grp_ entries
     * sit among them in plain alphabetical position, not at either end.
     */
    public static int navig_about = 0x7f0902d9;
    public static int navig_buy = 0x7f0902da;
    public static int navig_camera_service_mode = 0x7f0902db;
    public static int navig_camera_start_on_boot = 0x7f0902dc;
    public static int navig_change_to_camera = 0x7f0902dd;
    public static int navig_change_to_monitor = 0x7f0902de;
    public static int navig_drawer_cam = 0x7f0902df;
    public static int navig_drawer_mon = 0x7f0902e0;
    public static int navig_faqs = 0x7f0902e1;
    public static int navig_feedback = 0x7f0902e2;
    public static int navig_grp_1 = 0x7f0902e3;
    public static int navig_grp_2 = 0x7f0902e4;
    public static int navig_invite = 0x7f0902e5;
    public static int navig_language = 0x7f0902e6;
    public static int navig_night_mode = 0x7f0902e7;
    public static int navig_notifications = 0x7f0902e8;
    public static int navig_signout = 0x7f0902e9;
    /**
     * none (0x7f0902f7) and the four overlay1_ fields (0x7f090314 to 0x7f090317) are separated by
     * 28 numbers that no field holds. pager, at 0x7f09031b, comes three numbers later.
     */
    public static int none = 0x7f0902f7;
    public static int overlay1_fragment_buttons = 0x7f090314;
    public static int overlay1_fragment_cancel_button = 0x7f090315;
    public static int overlay1_fragment_ok_button = 0x7f090316;
    public static int overlay1_fragment_title = 0x7f090317;
    public static int pager = 0x7f09031b;
    public static int pingSpeedIcon = 0x7f09032c;
    public static int pingSpeedText = 0x7f09032d;
    /**
     * The prefBlocks, pref_ and preference-dialog fields form one run from 0x7f090331 to
     * 0x7f09036c, 60 fields with no gap. All the prefBlocks names come before
     * pref_blocks_btn_cancel (0x7f09033d) because 'B' sorts below '_'.
     */
    public static int prefBlocks = 0x7f090331;
    public static int prefBlocksImage = 0x7f090332;
    public static int prefBlocksImgContainer = 0x7f090333;
    public static int prefBlocksMaxCheck = 0x7f090334;
    public static int prefBlocksMaxContainer = 0x7f090335;
    public static int prefBlocksMaxEdit = 0x7f090336;
    public static int prefBlocksMinCheck = 0x7f090337;
    public static int prefBlocksMinContainer = 0x7f090338;
    public static int prefBlocksMinEdit = 0x7f090339;
    public static int prefBlocksMinMaxTitle = 0x7f09033a;
    public static int prefBlocksMinWarning = 0x7f09033b;
    public static int prefBlocksNeighboring = 0x7f09033c;
    public static int pref_blocks_btn_cancel = 0x7f09033d;
    public static int pref_blocks_btn_done = 0x7f09033e;
    public static int pref_blocks_btns = 0x7f09033f;
    public static int pref_cam_charging_notifs = 0x7f090340;
    public static int pref_cam_copy_hls1 = 0x7f090341;
    public static int pref_cam_copy_hls2 = 0x7f090342;
    public static int pref_cam_copy_rtsp = 0x7f090343;
    public static int pref_cam_ip_addr6 = 0x7f090344;
    public static int pref_cam_ip_hls1 = 0x7f090345;
    public static int pref_cam_ip_hls2 = 0x7f090346;
    public static int pref_cam_ip_rtsp = 0x7f090347;
    public static int pref_cam_livefeed_a = 0x7f090348;
    public static int pref_cam_livefeed_av = 0x7f090349;
    public static int pref_cam_livefeed_hd = 0x7f09034a;
    public static int pref_cam_livefeed_v = 0x7f09034b;
    public static int pref_cam_livefeed_warning = 0x7f09034c;
    public static int pref_cam_overheat_check_default = 0x7f09034d;
    public static int pref_cam_overheat_check_show = 0x7f09034e;
    public static int pref_cam_overheat_seek = 0x7f09034f;
    public static int pref_cam_overheat_temp = 0x7f090350;
    public static int pref_cam_torch_btn_indark = 0x7f090351;
    public static int pref_cam_torch_btn_mrun = 0x7f090352;
    public static int pref_cam_torch_btn_mshot = 0x7f090353;
    public static int pref_cam_torch_btn_off = 0x7f090354;
    public static int pref_cam_torch_btn_on = 0x7f090355;
    public static int pref_cam_torch_seek_on = 0x7f090356;
    public static int pref_cam_torch_unavailable = 0x7f090357;
    public static int pref_color_dialog_circle = 0x7f090358;
    public static int pref_color_dialog_mark = 0x7f090359;
    public static int pref_dialog_color_grid = 0x7f09035a;
    public static int pref_dialog_seekbar_seek = 0x7f09035b;
    public static int pref_dialog_seekbar_text = 0x7f09035c;
    public static int pref_dialog_seekbar_value = 0x7f09035d;
    public static int pref_dialog_siren_duration = 0x7f09035e;
    public static int pref_dialog_siren_layout = 0x7f09035f;
    public static int pref_dialog_siren_seekbar = 0x7f090360;
    public static int pref_dialog_siren_warning = 0x7f090361;
    public static int pref_dialog_zoom_checkbox = 0x7f090362;
    public static int pref_dialog_zoom_img = 0x7f090363;
    public static int pref_dialog_zoom_preview = 0x7f090364;
    public static int pref_dialog_zoom_progress = 0x7f090365;
    public static int pref_dialog_zoom_seek = 0x7f090366;
    public static int pref_dialog_zoom_show = 0x7f090367;
    public static int pref_dialog_zoom_text = 0x7f090368;
    public static int pref_dialog_zoom_value = 0x7f090369;
    public static int pref_focus_checkbox1 = 0x7f09036a;
    public static int pref_focus_seekbar = 0x7f09036b;
    public static int pref_focus_value_text = 0x7f09036c;
    /**
     * The preview_ fields take 0x7f090371 through 0x7f09038b, 27 consecutive numbers.
     * preview_btn_delete sorts before preview_btn_delete2 as its shorter prefix, in the same way
     * as the dialogMessage pair.
     */
    public static int preview_btn_delete = 0x7f090371;
    public static int preview_btn_delete2 = 0x7f090372;
    public static int preview_btn_download2 = 0x7f090373;
    public static int preview_btn_info = 0x7f090374;
    public static int preview_btn_play = 0x7f090375;
    public static int preview_btn_play2 = 0x7f090376;
    public static int preview_btn_share2 = 0x7f090377;
    public static int preview_btn_speed2 = 0x7f090378;
    public static int preview_btns_container2 = 0x7f090379;
    public static int preview_coordinator2 = 0x7f09037a;
    public static int preview_hot_bottomshadow = 0x7f09037b;
    public static int preview_hot_btn_download = 0x7f09037c;
    public static int preview_hot_btn_share = 0x7f09037d;
    public static int preview_hot_buttons = 0x7f09037e;
    public static int preview_hot_root = 0x7f09037f;
    public static int preview_hot_toolbar = 0x7f090380;
    public static int preview_hot_topshadow = 0x7f090381;
    public static int preview_slider2 = 0x7f090382;
    public static int preview_video_btn_delete = 0x7f090383;
    public static int preview_video_btn_download = 0x7f090384;
    public static int preview_video_btn_play = 0x7f090385;
    public static int preview_video_btn_share = 0x7f090386;
    public static int preview_video_btn_speed = 0x7f090387;
    public static int preview_video_btns_container = 0x7f090388;
    public static int preview_video_coordinator = 0x7f090389;
    public static int preview_video_slider = 0x7f09038a;
    public static int preview_video_total_time = 0x7f09038b;
    /**
     * radioGroup1 at 0x7f090390 stands alone between gaps. The row_cam_info_ fields then run from
     * 0x7f09039e to 0x7f0903a2.
     */
    public static int radioGroup1 = 0x7f090390;
    public static int row_cam_info_bck = 0x7f09039e;
    public static int row_cam_info_btn = 0x7f09039f;
    public static int row_cam_info_icon = 0x7f0903a0;
    public static int row_cam_info_text1 = 0x7f0903a1;
    public static int row_cam_info_text2 = 0x7f0903a2;
    /**
     * The 20 rtccall_ fields cover 0x7f0903a4 to 0x7f0903b7 without a break. The three
     * rtccall_info_text_ names order res1, res2, rest, because after "res" the characters '1' and
     * '2' sort before 't'.
     */
    public static int rtccall_bottomshadow = 0x7f0903a4;
    public static int rtccall_controls_container = 0x7f0903a5;
    public static int rtccall_controls_snackbar = 0x7f0903a6;
    public static int rtccall_hud_container = 0x7f0903a7;
    public static int rtccall_info_box = 0x7f0903a8;
    public static int rtccall_info_img = 0x7f0903a9;
    public static int rtccall_info_text_res1 = 0x7f0903aa;
    public static int rtccall_info_text_res2 = 0x7f0903ab;
    public static int rtccall_info_text_rest = 0x7f0903ac;
    public static int rtccall_info_zoom = 0x7f0903ad;
    public static int rtccall_night_vision = 0x7f0903ae;
    public static int rtccall_start_box = 0x7f0903af;
    public static int rtccall_start_progress = 0x7f0903b0;
    public static int rtccall_start_title = 0x7f0903b1;
    public static int rtccall_stop_progress = 0x7f0903b2;
    public static int rtccall_switch_cam = 0x7f0903b3;
    public static int rtccall_toolbar = 0x7f0903b4;
    public static int rtccall_topshadow = 0x7f0903b5;
    public static int rtccall_torch = 0x7f0903b6;
    public static int rtccall_waveform = 0x7f0903b7;
    /**
     * The sched_times_ and scheduler_ fields run 0x7f0903bd to 0x7f0903d0, 20 consecutive numbers.
     */
    public static int sched_times_bottom_box = 0x7f0903bd;
    public static int sched_times_cancel = 0x7f0903be;
    public static int sched_times_ok = 0x7f0903bf;
    public static int scheduler_line_bottom = 0x7f0903c0;
    public static int scheduler_line_top = 0x7f0903c1;
    public static int scheduler_main = 0x7f0903c2;
    public static int scheduler_row_data = 0x7f0903c3;
    public static int scheduler_row_desc = 0x7f0903c4;
    public static int scheduler_row_name = 0x7f0903c5;
    public static int scheduler_time_dash = 0x7f0903c6;
    public static int scheduler_time_start = 0x7f0903c7;
    public static int scheduler_time_stop = 0x7f0903c8;
    public static int scheduler_time_trash = 0x7f0903c9;
    public static int scheduler_times_add = 0x7f0903ca;
    public static int scheduler_times_days = 0x7f0903cb;
    public static int scheduler_times_graph = 0x7f0903cc;
    public static int scheduler_times_mainLayout = 0x7f0903cd;
    /**
     * String order, not numeric order, places these suffixes: scheduler_timetable_12 (0x7f0903ce)
     * and _18 (0x7f0903cf) come before _6 (0x7f0903d0), since '1' sorts below '6'. The same rule
     * orders time_marks_12, _18 and _6 further down.
     */
    public static int scheduler_timetable_12 = 0x7f0903ce;
    public static int scheduler_timetable_18 = 0x7f0903cf;
    public static int scheduler_timetable_6 = 0x7f0903d0;
    public static int screenLockText = 0x7f0903d2;
    public static int screen_slide_bottom_part = 0x7f0903d3;
    /**
     * The five share fields take 0x7f0903ea to 0x7f0903ee. shareEmptyText comes before
     * share_floating_add because 'E' sorts below '_'.
     */
    public static int shareEmptyText = 0x7f0903ea;
    public static int shareListView = 0x7f0903eb;
    public static int shareProgressBar = 0x7f0903ec;
    public static int share_floating_add = 0x7f0903ed;
    public static int share_root = 0x7f0903ee;
    public static int siren_row_choose_file = 0x7f0903f7;
    public static int siren_row_play_icon = 0x7f0903f8;
    public static int siren_row_radiobuttton = 0x7f0903f9;
    public static int sliderbar_progress = 0x7f0903fd;
    public static int sliderbar_thumb = 0x7f0903fe;
    public static int space1 = 0x7f090405;
    /**
     * The seven splash_ fields fill 0x7f090409 to 0x7f09040f. switchButton then follows at
     * 0x7f090426 after a gap of 22 numbers.
     */
    public static int splash_container = 0x7f090409;
    public static int splash_dummy_text = 0x7f09040a;
    public static int splash_loading_circle = 0x7f09040b;
    public static int splash_loading_text = 0x7f09040c;
    public static int splash_logo = 0x7f09040d;
    public static int splash_progress = 0x7f09040e;
    public static int splash_title = 0x7f09040f;
    public static int switchButton = 0x7f090426;
    public static int time_marks_12 = 0x7f090448;
    public static int time_marks_18 = 0x7f090449;
    public static int time_marks_6 = 0x7f09044a;
    public static int toolbar_preview_text1 = 0x7f09044f;
    public static int toolbar_preview_text2 = 0x7f090450;
    public static int toolbar_shadow = 0x7f090451;
    /**
     * The three unlock fields take 0x7f090467 to 0x7f090469, and the vertical pair follows at
     * 0x7f09046d and 0x7f09046e.
     */
    public static int unlockDesc = 0x7f090467;
    public static int unlockReady = 0x7f090468;
    public static int unlockSlider = 0x7f090469;
    public static int verticalBar = 0x7f09046d;
    public static int verticalValue = 0x7f09046e;
    public static int warning = 0x7f090478;
    /**
     * The widget_ fields (0x7f09047f to 0x7f090482) and the wifiInfo fields below them form one
     * unbroken run of 19 numbers, ending at wifiInfoTitle.
     */
    public static int widget_bottom_text = 0x7f09047f;
    public static int widget_start_button = 0x7f090480;
    public static int widget_stop_button = 0x7f090481;
    public static int widget_top_text = 0x7f090482;
    public static int wifiInfoGraphs = 0x7f090483;
    public static int wifiInfoGuide1 = 0x7f090484;
    public static int wifiInfoGuide2 = 0x7f090485;
    public static int wifiInfoGuide3 = 0x7f090486;
    public static int wifiInfoLegend1 = 0x7f090487;
    public static int wifiInfoLegend2 = 0x7f090488;
    public static int wifiInfoLegend3 = 0x7f090489;
    public static int wifiInfoLegend4 = 0x7f09048a;
    public static int wifiInfoLegend5 = 0x7f09048b;
    public static int wifiInfoLegend6 = 0x7f09048c;
    public static int wifiInfoLegend7 = 0x7f09048d;
    public static int wifiInfoLegendTitle = 0x7f09048e;
    public static int wifiInfoMarks = 0x7f09048f;
    public static int wifiInfoSwipe = 0x7f090490;
    /**
     * 0x7f090491 is the largest value in the table, and wifiInfoTitle is the last name in byte
     * order. A new field whose name sorts after it keeps the rising order only if it takes a value
     * above this one.
     */
    public static int wifiInfoTitle = 0x7f090491;
}
