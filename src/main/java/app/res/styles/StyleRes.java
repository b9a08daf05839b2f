/*
 * Maps style names to fixed integer ids, each held as a public static final int constant that
 * other code reads without creating an instance.
 */
package app.res.styles;

// Style resource ids.
public final class StyleRes {
    /**
     * Because these are compile-time constants, callers get the numbers copied in when compiled,
     * so changing a value needs those callers recompiled.
     */
    public static final int EditTextStyle = 2131624100;
    public static final int Theme_Dialog_TTDownload = 2131624245;
    public static final int Theme_Dialog_TTDownloadOld = 2131624246;
    /**
     * From here through the last field, each value is exactly one above the one before.
     */
    public static final int quick_option_dialog = 2131624354;
    public static final int tt_Widget_ProgressBar_Horizontal = 2131624355;
    public static final int tt_back_view = 2131624356;
    public static final int tt_custom_dialog = 2131624357;
    public static final int tt_dislikeDialog = 2131624358;
    public static final int tt_dislikeDialogAnimation = 2131624359;
    public static final int tt_dislikeDialog_new = 2131624360;
    public static final int tt_full_screen = 2131624361;
    public static final int tt_privacy_dialogTheme = 2131624362;
    public static final int tt_ss_popup_toast_anim = 2131624363;
    public static final int tt_wg_insert_dialog = 2131624364;
    public static final int tt_widget_gifView = 2131624365;
}
