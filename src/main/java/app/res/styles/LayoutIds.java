/*
 * Gathers sixty-three named int constants that other code uses in place of the raw numbers. Every
 * field is static and final with a literal value, so Java treats each one as a compile-time
 * constant and copies its value into any class that reads it. A changed value therefore reaches
 * those classes only when they are recompiled. The class has no methods and keeps no other state.
 */
package app.res.styles;

/**
 * Declared final and with no constructor, so Java gives it a public default constructor; an
 * instance would carry no fields of its own, and the constants are read through the class name.
 */
public final class LayoutIds {
	/**
	 * Values from here to tt_video_traffic_tips_layout rise by one per line, except that
	 * 2131361892 is skipped between this line and the next and is given to
	 * tt_activity_ttlandingpage_playable at the end.
	 */
	public static final int tt_activity_ttlandingpage = 2131361891;
	public static final int tt_activity_videolandingpage = 2131361893;
	public static final int tt_activity_website = 2131361894;
	public static final int tt_backup_ad = 2131361895;
	public static final int tt_backup_ad1 = 2131361896;
	public static final int tt_backup_ad2 = 2131361897;
	public static final int tt_backup_ad_round_top_right = 2131361898;
	public static final int tt_backup_banner_layout1 = 2131361899;
	public static final int tt_backup_banner_layout2 = 2131361900;
	public static final int tt_backup_banner_layout3 = 2131361901;
	public static final int tt_backup_banner_layout4 = 2131361902;
	public static final int tt_backup_banner_layout4_video = 2131361903;
	public static final int tt_backup_draw = 2131361904;
	public static final int tt_backup_feed_horizontal = 2131361905;
	public static final int tt_backup_feed_img_group = 2131361906;
	public static final int tt_backup_feed_img_small = 2131361907;
	public static final int tt_backup_feed_vertical = 2131361908;
	public static final int tt_backup_feed_video = 2131361909;
	public static final int tt_backup_full_reward = 2131361910;
	public static final int tt_backup_insert_layout1 = 2131361911;
	public static final int tt_backup_insert_layout2 = 2131361912;
	public static final int tt_backup_insert_layout2_3 = 2131361913;
	public static final int tt_backup_insert_layout2_image_1_1 = 2131361914;
	public static final int tt_backup_insert_layout3 = 2131361915;
	public static final int tt_backup_insert_layout3_2_image_191_1 = 2131361916;
	public static final int tt_backup_insert_layout3_2_image_1_1 = 2131361917;
	public static final int tt_browser_download_layout = 2131361918;
	public static final int tt_browser_titlebar = 2131361919;
	public static final int tt_browser_titlebar_for_dark = 2131361920;
	public static final int tt_custom_dailog_layout = 2131361921;
	public static final int tt_dialog_listview_item = 2131361922;
	public static final int tt_dislike_dialog_layout = 2131361923;
	public static final int tt_insert_ad_layout = 2131361924;
	public static final int tt_install_dialog_layout = 2131361925;
	public static final int tt_native_video_ad_view = 2131361926;
	public static final int tt_native_video_img_cover_layout = 2131361927;
	public static final int tt_pangle_ad_banner_layout_600_150 = 2131361928;
	public static final int tt_pangle_ad_banner_layout_600_300 = 2131361929;
	public static final int tt_pangle_ad_instersitial_layout_2_3 = 2131361930;
	public static final int tt_pangle_ad_instersitial_layout_3_2 = 2131361931;
	public static final int tt_pangle_ad_instersitial_layout_3_2_1_1 = 2131361932;
	public static final int tt_pangle_native_image_video_layout = 2131361933;
	public static final int tt_playable_loading_layout = 2131361934;
	public static final int tt_privacy_dialog = 2131361935;
	public static final int tt_splash_view = 2131361936;
	public static final int tt_top_full_1 = 2131361937;
	public static final int tt_top_reward_1 = 2131361938;
	public static final int tt_top_reward_dislike_2 = 2131361939;
	public static final int tt_video_ad_cover_layout = 2131361940;
	public static final int tt_video_detail_layout = 2131361941;
	public static final int tt_video_draw_btn_layout = 2131361942;
	public static final int tt_video_play_layout_for_live = 2131361943;
	public static final int tt_video_traffic_tip = 2131361944;
	public static final int tt_video_traffic_tips_layout = 2131361945;

	/**
	 * The constants from here down sit below the block above in value: they fill 2131361883 to
	 * 2131361890 plus 2131361892, so with it the class covers 2131361883 to 2131361945 and uses
	 * each value once.
	 */
	public static final int tt_activity_full_video = 2131361883;
	public static final int tt_activity_full_video_new_bar_3_style = 2131361884;
	public static final int tt_activity_full_video_newstyle = 2131361885;

	public static final int tt_activity_reward_and_full_video_bar = 2131361886;
	public static final int tt_activity_reward_and_full_video_new_bar = 2131361887;

	public static final int tt_activity_reward_video_newstyle = 2131361888;

	/**
	 * This line holds 2131361890 while the next holds 2131361889, so declaration order does not
	 * follow value order here, and a value cannot be inferred from a constant's position.
	 */
	public static final int tt_activity_rewardvideo_new_bar_3_style = 2131361890;

	public static final int tt_activity_rewardvideo = 2131361889;

	/**
	 * Because no two values repeat, any of these constants can appear together as case labels in
	 * one switch; Java rejects two labels with the same constant value.
	 */
	public static final int tt_activity_ttlandingpage_playable = 2131361892;
}
