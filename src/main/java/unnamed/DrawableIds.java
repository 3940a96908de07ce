/*
 * Holds named int values as public static fields of a class that cannot be instantiated from
 * outside, so callers read them as DrawableIds.name. The fields are not final, so Java does not
 * inline them into calling classes as compile-time constants: every read goes to this class at run
 * time, and any code can reassign a field, which changes it for every later reader in the process.
 * Declaration order follows neither name nor value, so finding the name for a given number means
 * scanning all the fields.
 */
package unnamed;

/**
 * Final so it cannot be subclassed; with the private constructor it serves only as a holder of
 * static fields.
 */
public final class DrawableIds {
	
	/**
	 * preview_gradient_1 and preview_gradient_2 hold the consecutive values 2131231209 and
	 * 2131231210; many related names below are likewise adjacent numbers, while unrelated
	 * neighbours jump back and forth.
	 */
	public static int preview_gradient_1 = 2131231209;
	public static int preview_gradient_2 = 2131231210;
	public static int toolbar_shadow = 2131231219;
	/**
	 * app_widget_background (2131230848) is far smaller than the entries above it, one example of
	 * declaration order not matching numeric order.
	 */
	public static int app_widget_background = 2131230848;
	public static int circle = 2131230899;
	public static int circle_primary = 2131230903;
	public static int circle_white = 2131230904;
	public static int mask_grid = 2131231142;
	public static int progres_mon_delete_box = 2131231211;
	public static int progres_start_rtc = 2131231212;
	public static int sq_light_white = 2131231214;
	/**
	 * round_corners (2131231213) falls numerically between progres_start_rtc (2131231212) and
	 * sq_light_white (2131231214), although it is declared after both.
	 */
	public static int round_corners = 2131231213;
	public static int bck_cam_status_info = 2131230852;
	public static int bck_cam_status_info_progress = 2131230853;
	public static int bck_cam_status_outline = 2131230854;
	public static int bck_cam_status_warn = 2131230855;
	public static int bck_help_gesture_btns = 2131230856;
	/**
	 * The base, down and up variants run consecutively: btn_transp_1 is 2131230889 to 2131230891,
	 * and the circ group below is 2131230892 to 2131230894.
	 */
	public static int btn_transp_1 = 2131230889;
	public static int btn_transp_1down = 2131230890;
	public static int btn_transp_1up = 2131230891;
	public static int btn_transp_circ_1 = 2131230892;
	public static int btn_transp_circ_1down = 2131230893;
	public static int btn_transp_circ_1up = 2131230894;
	public static int bck_kvety = 2131230857;
	public static int img_camera_480x270 = 2131231112;
	public static int circle_outline = 2131230902;
	public static int bck_mon_instructions = 2131230858;
	public static int ic_circle_filled = 2131231015;
	public static int circle_help_touch = 2131230901;
	public static int box_monitor_cam_off_bck = 2131230861;
	public static int circle_alert = 2131230900;
	public static int pattern_binoculars = 2131231207;
	public static int btn_primary = 2131230870;
	public static int btn_white1_sq = 2131230897;
	public static int btn_white1_sq_up = 2131230898;
	public static int location_permission_1 = 2131231128;
	public static int location_permission_2 = 2131231129;
	public static int location_permission_3 = 2131231130;
	public static int video_info = 2131231222;
	public static int ic_play_widget = 2131231088;
	public static int ic_stop_widget = 2131231103;
	public static int ic_add_circle = 2131230965;
	public static int ic_arrow_right_green = 2131230975;
	public static int ic_cam_stopped = 2131231011;
	public static int ic_copy_content = 2131231019;
	public static int alerts_counter = 2131230846;
	public static int alerts_img_slider = 2131230847;
	public static int ic_arrow_back = 2131230968;
	public static int ic_arrow_down_svg = 2131230971;
	public static int ic_arrow_right_svg = 2131230976;
	public static int ic_backward_5 = 2131230979;
	/**
	 * The battery series is consecutive: charging 20 to 90 take 2131230980 to 2131230985, plain
	 * charging 2131230986, discharg100 2131230987, discharg 20 to 90 2131230988 to 2131230993, and
	 * unknown 2131230994. Computing one of these from a level as an offset would depend on this
	 * numbering staying unchanged, since each field can be reassigned independently.
	 */
	public static int ic_batt_charging20_svg = 2131230980;
	public static int ic_batt_charging30_svg = 2131230981;
	public static int ic_batt_charging50_svg = 2131230982;
	public static int ic_batt_charging60_svg = 2131230983;
	public static int ic_batt_charging80_svg = 2131230984;
	public static int ic_batt_charging90_svg = 2131230985;
	public static int ic_batt_charging_svg = 2131230986;
	public static int ic_batt_discharg100_svg = 2131230987;
	public static int ic_batt_discharg20_svg = 2131230988;
	public static int ic_batt_discharg30_svg = 2131230989;
	public static int ic_batt_discharg50_svg = 2131230990;
	public static int ic_batt_discharg60_svg = 2131230991;
	public static int ic_batt_discharg80_svg = 2131230992;
	public static int ic_batt_discharg90_svg = 2131230993;
	public static int ic_batt_unknown_svg = 2131230994;
	public static int ic_camera = 2131231013;
	public static int ic_cloud_off = 2131231018;
	public static int ic_cross_white = 2131231020;
	public static int ic_edit_white_svg = 2131231023;
	public static int ic_faq_outline = 2131231026;
	public static int ic_feedback_svg = 2131231027;
	public static int ic_forward_10 = 2131231043;
	public static int ic_home = 2131231047;
	public static int ic_movement_svg = 2131231068;
	public static int ic_night_mode = 2131231074;
	public static int ic_notifications_svg = 2131231077;
	public static int ic_pause = 2131231081;
	public static int ic_pause_gray_svg = 2131231083;
	/**
	 * ic_play_svg (2131231087) is declared before ic_play_gray_svg (2131231086), so value order
	 * here is the reverse of declaration order.
	 */
	public static int ic_play_svg = 2131231087;
	public static int ic_play_gray_svg = 2131231086;
	public static int ic_record = 2131231092;
	public static int ic_settings_rot_anim = 2131231096;
	public static int ic_speaker_off_svg = 2131231099;
	public static int ic_speaker_on_svg = 2131231100;
	public static int ic_stop = 2131231101;
	public static int ic_three_dots = 2131231105;
	public static int btn_transp = 2131230887;
	public static int ic_btn_camera_svg = 2131230997;
	public static int ic_btn_monitor_svg = 2131230998;
	public static int ic_calendar_empty = 2131231001;
	public static int ic_motions_limit_reached = 2131231067;
	public static int ic_share_svg = 2131231097;
	public static int ic_shopping_cart_svg = 2131231098;
	/**
	 * Each introN and introNland pair holds adjacent values, for example intro1 2131231114 and
	 * intro1land 2131231115, up to intro5land 2131231123, although the pairs are interleaved with
	 * unrelated fields.
	 */
	public static int intro1 = 2131231114;
	public static int intro1land = 2131231115;
	public static int btn_red_sq = 2131230877;
	public static int btn_red_sq_dn = 2131230878;
	public static int btn_red_sq_up = 2131230879;
	public static int intro2 = 2131231116;
	public static int intro2land = 2131231117;
	public static int btn_standard = 2131230884;
	public static int intro3 = 2131231118;
	public static int intro3land = 2131231119;
	public static int grid_cell_alarm = 2131230962;
	public static int grid_cell_border = 2131230963;
	public static int grid_cell_border_masked = 2131230964;
	public static int intro4 = 2131231120;
	public static int btn_transp_dn = 2131230895;
	public static int ic_arrow_downward = 2131230972;
	public static int ic_arrow_upward = 2131230977;
	public static int bck_share_empty = 2131230859;
	public static int ic_lock = 2131231057;
	public static int ic_mark = 2131231061;
	public static int intro4land = 2131231121;
	public static int ic_power_on_svg = 2131231091;
	public static int intro_indicator_sel = 2131231126;
	public static int intro_indicator_unsel = 2131231127;
	public static int ic_settings_rot = 2131231095;
	public static int intro5 = 2131231122;
	public static int grid_cell = 2131230961;
	public static int intro5land = 2131231123;
	public static int ic_night_vision_on_white = 2131231076;
	/**
	 * The unsuffixed ic_file_download_svg is 2131231038, while the numbered variants 1 to 8 take
	 * 2131231028 to 2131231035, followed by anim 2131231036, notif 2131231037 and white
	 * 2131231039.
	 */
	public static int ic_file_download_svg = 2131231038;
	public static int ic_file_download1_svg = 2131231028;
	public static int ic_file_download2_svg = 2131231029;
	public static int ic_file_download3_svg = 2131231030;
	public static int ic_file_download4_svg = 2131231031;
	public static int ic_file_download5_svg = 2131231032;
	public static int ic_file_download6_svg = 2131231033;
	public static int ic_file_download7_svg = 2131231034;
	public static int ic_file_download8_svg = 2131231035;
	public static int ic_file_download_white = 2131231039;
	public static int ic_arrow_fwd_white = 2131230973;
	public static int app_widget_inner_view_background = 2131230849;
	/**
	 * btn_primary_up (2131230872) is declared before btn_primary_down (2131230871); btn_primary
	 * itself is 2131230870.
	 */
	public static int btn_primary_up = 2131230872;
	public static int btn_primary_down = 2131230871;
	public static int mask_grid_background = 2131231143;
	public static int intro_btn_round = 2131231124;
	public static int intro_btn_sqcorners = 2131231125;
	public static int btn_standard_dn = 2131230885;
	public static int btn_transp1_sq = 2131230888;
	public static int btn_standard_up = 2131230886;
	public static int btn_slide_bck = 2131230880;
	public static int ic_app_round = 2131230966;
	public static int btn_slide_progress = 2131230881;
	public static int btn_slide_thumb = 2131230882;
	public static int btn_slide_unlock = 2131230883;
	public static int btn_transp_up = 2131230896;
	public static int ic_check_circle = 2131231014;
	public static int ic_app_white_2 = 2131230967;
	public static int ic_file_download_anim = 2131231036;
	public static int ic_download_anim = 2131231022;
	public static int ic_mark_anim = 2131231062;
	public static int ic_pause_detection = 2131231082;
	public static int ic_monitor_black = 2131231066;
	public static int ic_error_outline_red = 2131231025;
	public static int ic_folder_open = 2131231042;
	public static int ic_file_download_notif = 2131231037;
	public static int ic_stop_notif = 2131231102;
	public static int square_monitor_panel = 2131231216;
	public static int ic_delete_svg = 2131231021;
	public static int square_transparent = 2131231217;
	/**
	 * ic_bulb_on_white (2131231000) is one above ic_bulb_off_white (2131230999).
	 */
	public static int ic_bulb_on_white = 2131231000;
	public static int ic_bulb_off_white = 2131230999;
	public static int ic_switch_camera_white = 2131231104;
	/**
	 * The pref_blocks trio is declared in descending value order: up 2131230869, dn 2131230868,
	 * base 2131230867.
	 */
	public static int btn_pref_blocks_up = 2131230869;
	public static int btn_pref_blocks_dn = 2131230868;
	public static int btn_pref_blocks = 2131230867;
	public static int btn_alerts_panel = 2131230862;
	public static int square_accent = 2131231215;
	public static int ic_time = 2131231106;
	public static int ic_info_outline = 2131231049;
	public static int ic_calendar_locked = 2131231002;
	public static int ic_cam_stopped2 = 2131231012;
	public static int ic_tip_videocam = 2131231110;
	public static int ic_tip_arrows = 2131231107;
	public static int ic_multimark = 2131231073;
	public static int ic_error_cross_circle = 2131231024;
	public static int ic_arrow_left_green = 2131230974;
	public static int ic_filter = 2131231040;
	public static int ic_filter_active = 2131231041;
	public static int ic_video_cam_black = 2131231111;
	public static int ic_cam_preview = 2131231009;
	public static int ic_cam_service_mode = 2131231010;
	public static int ic_tip_hand = 2131231109;
	public static int ic_tip_camera = 2131231108;
	public static int ic_mark_stroke = 2131231063;
	public static int ic_mark_white_svg = 2131231064;
	public static int bck_share_marked = 2131230860;
	public static int ic_hourglass_empty_svg = 2131231048;
	/**
	 * Each disabled variant is one above its enabled form: bluetooth audio 2131230995 and
	 * 2131230996, headset 2131231044 and 2131231045.
	 */
	public static int ic_bluetooth_audio = 2131230995;
	public static int ic_bluetooth_audio_disabled = 2131230996;
	public static int ic_headset = 2131231044;
	public static int ic_headset_disabled = 2131231045;
	public static int ic_info_outline_green = 2131231050;
	public static int ic_night_vision_off_white = 2131231075;
	public static int ic_launcher_background = 2131231053;
	public static int ic_launcher_foreground = 2131231054;
	public static int ic_plus_white_svg = 2131231090;
	public static int ic_audio_file = 2131230978;
	/**
	 * ic_live_video_off (2131231056) is declared before ic_live_video (2131231055).
	 */
	public static int ic_live_video_off = 2131231056;
	public static int ic_live_video = 2131231055;
	public static int ic_security_camera = 2131231094;
	public static int ic_person_svg = 2131231085;
	public static int ic_person_add_svg = 2131231084;
	public static int ic_language = 2131231052;
	public static int ic_help_outline = 2131231046;
	public static int ic_mic = 2131231065;
	public static int widget = 2131231223;
	public static int ic_plugged_off_red = 2131231089;
	
	/**
	 * Private and empty, so no instance can be created from outside the class.
	 */
	private DrawableIds () {
	}
}
