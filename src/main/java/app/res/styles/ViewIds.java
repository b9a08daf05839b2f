/*
 * Gathers 174 named int constants that other code uses in place of raw numbers, one value per
 * name, with no methods and no state beyond the fields. Each field is a static final int set from
 * a literal, so it is a compile-time constant: the compiler copies the value into every class that
 * reads it, and a changed value reaches those classes only after they are recompiled. The first
 * three values stand apart, and from tt_ad_close to the end the values form one unbroken ascending
 * run.
 */
package app.res.styles;

/**
 * Marked final so it cannot be subclassed; with no declared constructor Java supplies a public
 * default one, though reading the constants needs no instance.
 */
public final class ViewIds {
	/**
	 * These first three constants sit apart from the main run: 2131230888 here, then 2131230902
	 * and 2131230903, which are consecutive with each other but fourteen above this one.
	 */
	public static final int pangle_banner_root_view = 2131230888;
	public static final int ratio_frame_layout = 2131230902;
	public static final int ratio_image_view = 2131230903;
	/**
	 * From here to tt_video_traffic_tip_tv each value is exactly one more than the line before, so
	 * the run spans 2131230975 to 2131231145, that is 2131230975 plus 170, for 171 constants; no
	 * value in the class repeats, and none falls between 2131230904 and 2131230974.
	 */
	public static final int tt_ad_close = 2131230975;
	public static final int tt_ad_logo = 2131230976;
	public static final int tt_ad_website = 2131230977;
	public static final int tt_backup_draw_bg = 2131230978;
	public static final int tt_backup_logoLayout = 2131230979;
	public static final int tt_battery_time_layout = 2131230980;
	public static final int tt_browser_download_btn = 2131230981;
	/**
	 * A name and its _stub sibling hold different values, tt_browser_download_btn 2131230981 and
	 * this one 2131230982, so using one name in place of the other makes code refer to a different
	 * constant.
	 */
	public static final int tt_browser_download_btn_stub = 2131230982;
	public static final int tt_browser_progress = 2131230983;
	public static final int tt_browser_titlebar_dark_view_stub = 2131230984;
	public static final int tt_browser_titlebar_view_stub = 2131230985;
	public static final int tt_browser_webview = 2131230986;
	public static final int tt_browser_webview_loading = 2131230987;
	/**
	 * The tt_bu_ names run from 2131230988 here to 2131231009 at tt_bu_video_score_bar, twenty-two
	 * consecutive values with no other name between them.
	 */
	public static final int tt_bu_close = 2131230988;
	public static final int tt_bu_desc = 2131230989;
	public static final int tt_bu_dislike = 2131230990;
	public static final int tt_bu_download = 2131230991;
	public static final int tt_bu_icon = 2131230992;
	public static final int tt_bu_img = 2131230993;
	public static final int tt_bu_img_1 = 2131230994;
	public static final int tt_bu_img_2 = 2131230995;
	public static final int tt_bu_img_3 = 2131230996;
	public static final int tt_bu_img_container = 2131230997;
	public static final int tt_bu_img_content = 2131230998;
	public static final int tt_bu_name = 2131230999;
	/**
	 * Here the run steps from 2131230999 to 2131231000; all values stay below Integer.MAX_VALUE of
	 * 2147483647, so none of them is negative as a plain int.
	 */
	public static final int tt_bu_score = 2131231000;
	public static final int tt_bu_score_bar = 2131231001;
	public static final int tt_bu_title = 2131231002;
	public static final int tt_bu_video_container = 2131231003;
	public static final int tt_bu_video_container_inner = 2131231004;
	public static final int tt_bu_video_icon = 2131231005;
	public static final int tt_bu_video_name1 = 2131231006;
	public static final int tt_bu_video_name2 = 2131231007;
	public static final int tt_bu_video_score = 2131231008;
	public static final int tt_bu_video_score_bar = 2131231009;
	public static final int tt_click_lower_non_content_layout = 2131231010;
	public static final int tt_click_upper_non_content_layout = 2131231011;
	public static final int tt_column_line = 2131231012;
	public static final int tt_comment_backup = 2131231013;
	public static final int tt_comment_vertical = 2131231014;
	public static final int tt_dislike_header_back = 2131231015;
	public static final int tt_dislike_header_tv = 2131231016;
	public static final int tt_dislike_line1 = 2131231017;
	public static final int tt_dislike_title_content = 2131231018;
	public static final int tt_filer_words_lv = 2131231019;
	public static final int tt_filer_words_lv_second = 2131231020;
	public static final int tt_group_image1 = 2131231021;
	public static final int tt_group_image2 = 2131231022;
	public static final int tt_group_image3 = 2131231023;
	public static final int tt_image = 2131231024;
	public static final int tt_image_layout = 2131231025;
	public static final int tt_info_layout = 2131231026;
	public static final int tt_insert_ad_img = 2131231027;
	public static final int tt_insert_ad_logo = 2131231028;
	public static final int tt_insert_ad_text = 2131231029;
	public static final int tt_insert_dislike_icon_img = 2131231030;
	public static final int tt_insert_express_ad_fl = 2131231031;
	public static final int tt_install_btn_no = 2131231032;
	public static final int tt_install_btn_yes = 2131231033;
	public static final int tt_install_content = 2131231034;
	public static final int tt_install_title = 2131231035;
	public static final int tt_item_arrow = 2131231036;
	public static final int tt_item_tv = 2131231037;
	public static final int tt_layout_image_group = 2131231038;
	public static final int tt_main_image = 2131231039;
	public static final int tt_message = 2131231040;
	public static final int tt_native_video_container = 2131231041;
	public static final int tt_native_video_frame = 2131231042;
	public static final int tt_native_video_img_cover = 2131231043;
	public static final int tt_native_video_img_cover_viewStub = 2131231044;
	public static final int tt_native_video_img_id = 2131231045;
	public static final int tt_native_video_layout = 2131231046;
	public static final int tt_native_video_play = 2131231047;
	public static final int tt_native_video_titlebar = 2131231048;
	/**
	 * Since every value in the class is distinct, any of these constants can share one switch as
	 * case labels; two labels with the same value would make that switch fail to compile.
	 */
	public static final int tt_negtive = 2131231049;
	public static final int tt_pangle_ad_btn = 2131231050;
	public static final int tt_pangle_ad_close_layout = 2131231051;
	public static final int tt_pangle_ad_content = 2131231052;
	public static final int tt_pangle_ad_content_layout = 2131231053;
	public static final int tt_pangle_ad_icon = 2131231054;
	public static final int tt_pangle_ad_icon_adapter = 2131231055;
	public static final int tt_pangle_ad_image_layout = 2131231056;
	public static final int tt_pangle_ad_logo = 2131231057;
	public static final int tt_pangle_ad_main_img = 2131231058;
	public static final int tt_pangle_ad_root = 2131231059;
	public static final int tt_pangle_ad_score = 2131231060;
	public static final int tt_pangle_ad_score_num = 2131231061;
	public static final int tt_pangle_ad_title = 2131231062;
	public static final int tt_playable_ad_close = 2131231063;
	public static final int tt_playable_ad_close_layout = 2131231064;
	public static final int tt_playable_pb_view = 2131231065;
	public static final int tt_playable_play = 2131231066;
	/**
	 * Each value is a separate literal, so adding a constant elsewhere in the class does not shift
	 * this or any other value, and classes compiled earlier keep the numbers they copied.
	 */
	public static final int tt_playable_progress_tip = 2131231067;
	public static final int tt_positive = 2131231068;
	public static final int tt_privacy_accept_btn = 2131231069;
	public static final int tt_privacy_back = 2131231070;
	public static final int tt_privacy_back_layout = 2131231071;
	public static final int tt_privacy_introduce_msg = 2131231072;
	public static final int tt_privacy_reject_btn = 2131231073;
	public static final int tt_privacy_webview = 2131231074;
	public static final int tt_rb_score = 2131231075;
	public static final int tt_rb_score_backup = 2131231076;
	public static final int tt_reward_ad_appname = 2131231077;
	public static final int tt_reward_ad_appname_backup = 2131231078;
	public static final int tt_reward_ad_download = 2131231079;
	public static final int tt_reward_ad_download_backup = 2131231080;
	public static final int tt_reward_ad_download_layout = 2131231081;
	public static final int tt_reward_ad_icon = 2131231082;
	public static final int tt_reward_ad_icon_backup = 2131231083;
	public static final int tt_reward_browser_webview = 2131231084;
	public static final int tt_reward_full_endcard_backup = 2131231085;
	public static final int tt_reward_playable_loading = 2131231086;
	/**
	 * tt_reward_root at 2131231087 and tt_root_view at 2131231089 are separate constants two
	 * apart, so a comparison against one never matches the other.
	 */
	public static final int tt_reward_root = 2131231087;
	public static final int tt_rl_download = 2131231088;
	public static final int tt_root_view = 2131231089;
	public static final int tt_score_val = 2131231090;
	public static final int tt_splash_ad_gif = 2131231091;
	public static final int tt_splash_express_container = 2131231092;
	public static final int tt_splash_skip_btn = 2131231093;
	public static final int tt_splash_video_ad_mute = 2131231094;
	public static final int tt_splash_video_container = 2131231095;
	public static final int tt_title = 2131231096;
	public static final int tt_titlebar_back = 2131231097;
	public static final int tt_titlebar_close = 2131231098;
	public static final int tt_titlebar_title = 2131231099;
	public static final int tt_top_countdown = 2131231100;
	public static final int tt_top_dislike = 2131231101;
	public static final int tt_top_layout_proxy = 2131231102;
	public static final int tt_top_mute = 2131231103;
	public static final int tt_top_skip = 2131231104;
	public static final int tt_video_ad_bottom_layout = 2131231105;
	public static final int tt_video_ad_button = 2131231106;
	public static final int tt_video_ad_button_draw = 2131231107;
	public static final int tt_video_ad_close = 2131231108;
	public static final int tt_video_ad_close_layout = 2131231109;
	public static final int tt_video_ad_cover = 2131231110;
	public static final int tt_video_ad_cover_center_layout = 2131231111;
	public static final int tt_video_ad_cover_center_layout_draw = 2131231112;
	public static final int tt_video_ad_covers = 2131231113;
	public static final int tt_video_ad_finish_cover_image = 2131231114;
	public static final int tt_video_ad_full_screen = 2131231115;
	public static final int tt_video_ad_logo_image = 2131231116;
	public static final int tt_video_ad_name = 2131231117;
	public static final int tt_video_ad_replay = 2131231118;
	public static final int tt_video_back = 2131231119;
	public static final int tt_video_btn_ad_image_tv = 2131231120;
	public static final int tt_video_close = 2131231121;
	public static final int tt_video_current_time = 2131231122;
	/**
	 * Like the other _viewStub and _stub names, this one has its own value, 2131231123, distinct
	 * from tt_video_draw_btn_layout-style neighbours and from tt_video_traffic_tip_layout_viewStub
	 * at 2131231144.
	 */
	public static final int tt_video_draw_layout_viewStub = 2131231123;
	public static final int tt_video_fullscreen_back = 2131231124;
	public static final int tt_video_loading_cover_image = 2131231125;
	public static final int tt_video_loading_progress = 2131231126;
	public static final int tt_video_loading_retry = 2131231127;
	public static final int tt_video_loading_retry_layout = 2131231128;
	public static final int tt_video_play = 2131231129;
	public static final int tt_video_progress = 2131231130;
	public static final int tt_video_retry = 2131231131;
	public static final int tt_video_retry_des = 2131231132;
	public static final int tt_video_reward_bar = 2131231133;
	public static final int tt_video_reward_container = 2131231134;
	public static final int tt_video_seekbar = 2131231135;
	public static final int tt_video_time_left_time = 2131231136;
	public static final int tt_video_time_play = 2131231137;
	public static final int tt_video_title = 2131231138;
	public static final int tt_video_top_layout = 2131231139;
	public static final int tt_video_top_title = 2131231140;
	public static final int tt_video_traffic_continue_play_btn = 2131231141;
	public static final int tt_video_traffic_continue_play_tv = 2131231142;
	public static final int tt_video_traffic_tip_layout = 2131231143;
	public static final int tt_video_traffic_tip_layout_viewStub = 2131231144;
	/**
	 * Closes the ascending run with the largest value in the class, 2131231145;
	 * tt_video_traffic_tip_layout holds 2131231143 and its _viewStub sibling 2131231144, so these
	 * three constants are adjacent but each distinct.
	 */
	public static final int tt_video_traffic_tip_tv = 2131231145;
}
