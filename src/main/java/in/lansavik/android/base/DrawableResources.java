/*
 * Gives each drawable a fixed int id as a compile-time constant that callers inline when compiled.
 * The 84 fields run from 2130837504 to 2130837587, each one higher than the field before it, so
 * listing order matches numeric order.
 */
package in.lansavik.android.base;

/**
 * Resources which map directly to drawables defined for the app
 */
public final class DrawableResources {
    /**
     * bg_card and bg_card_yellow hold 2130837504 and 2130837505, the lowest two values in this
     * class.
     */
    public static final int bg_card = 2130837504;
    public static final int bg_card_yellow = 2130837505;
    /**
     * Entries 2130837506 to 2130837533 carry the com_mixpanel_android prefix. Here they are
     * ordinary constants like the rest.
     */
    public static final int com_mixpanel_android_arrowleft = 2130837506;
    public static final int com_mixpanel_android_arrowleft_faded = 2130837507;
    public static final int com_mixpanel_android_arrowleft_insets = 2130837508;
    public static final int com_mixpanel_android_arrowleft_states = 2130837509;
    public static final int com_mixpanel_android_arrowright = 2130837510;
    public static final int com_mixpanel_android_arrowright_faded = 2130837511;
    public static final int com_mixpanel_android_arrowright_insets = 2130837512;
    public static final int com_mixpanel_android_arrowright_states = 2130837513;
    public static final int com_mixpanel_android_checkmark = 2130837514;
    public static final int com_mixpanel_android_checkmark_states = 2130837515;
    public static final int com_mixpanel_android_choice_first_states = 2130837516;
    public static final int com_mixpanel_android_choice_last_states = 2130837517;
    public static final int com_mixpanel_android_choice_middle_states = 2130837518;
    public static final int com_mixpanel_android_close = 2130837519;
    public static final int com_mixpanel_android_cta_button = 2130837520;
    public static final int com_mixpanel_android_cta_button_highlight = 2130837521;
    public static final int com_mixpanel_android_logo = 2130837522;
    public static final int com_mixpanel_android_nocolor_list = 2130837523;
    public static final int com_mixpanel_android_notification_placeholder = 2130837524;
    public static final int com_mixpanel_android_rounded_bottom = 2130837525;
    public static final int com_mixpanel_android_rounded_bottom_selected = 2130837526;
    public static final int com_mixpanel_android_rounded_top = 2130837527;
    public static final int com_mixpanel_android_rounded_top_selected = 2130837528;
    public static final int com_mixpanel_android_square = 2130837529;
    public static final int com_mixpanel_android_square_dropshadow = 2130837530;
    public static final int com_mixpanel_android_square_nodropshadow = 2130837531;
    public static final int com_mixpanel_android_square_selected = 2130837532;
    public static final int com_mixpanel_android_text_answer_border = 2130837533;
    /**
     * The twelve common_signin_btn_icon entries, 2130837534 to 2130837545, pair each state with a
     * dark and a light variant, listed alphabetically rather than pair by pair.
     */
    public static final int common_signin_btn_icon_dark = 2130837534;
    public static final int common_signin_btn_icon_disabled_dark = 2130837535;
    public static final int common_signin_btn_icon_disabled_focus_dark = 2130837536;
    public static final int common_signin_btn_icon_disabled_focus_light = 2130837537;
    public static final int common_signin_btn_icon_disabled_light = 2130837538;
    public static final int common_signin_btn_icon_focus_dark = 2130837539;
    public static final int common_signin_btn_icon_focus_light = 2130837540;
    public static final int common_signin_btn_icon_light = 2130837541;
    public static final int common_signin_btn_icon_normal_dark = 2130837542;
    public static final int common_signin_btn_icon_normal_light = 2130837543;
    public static final int common_signin_btn_icon_pressed_dark = 2130837544;
    public static final int common_signin_btn_icon_pressed_light = 2130837545;
    /**
     * The common_signin_btn_text entries repeat the same twelve-name pattern at 2130837546 to
     * 2130837557.
     */
    public static final int common_signin_btn_text_dark = 2130837546;
    public static final int common_signin_btn_text_disabled_dark = 2130837547;
    public static final int common_signin_btn_text_disabled_focus_dark = 2130837548;
    public static final int common_signin_btn_text_disabled_focus_light = 2130837549;
    public static final int common_signin_btn_text_disabled_light = 2130837550;
    public static final int common_signin_btn_text_focus_dark = 2130837551;
    public static final int common_signin_btn_text_focus_light = 2130837552;
    public static final int common_signin_btn_text_light = 2130837553;
    public static final int common_signin_btn_text_normal_dark = 2130837554;
    public static final int common_signin_btn_text_normal_light = 2130837555;
    public static final int common_signin_btn_text_pressed_dark = 2130837556;
    public static final int common_signin_btn_text_pressed_light = 2130837557;
    /**
     * crosshair here is a drawable id. IdResources has a field of the same name read from R.id,
     * and the two should not be swapped.
     */
    public static final int crosshair = 2130837558;
    public static final int drawer_shadow = 2130837559;
    public static final int expand_selector = 2130837560;
    /**
     * fab_bg_mini and fab_bg_normal, 2130837561 and 2130837562, share the mini and normal suffixes
     * with the fab size entries in DimenResources.
     */
    public static final int fab_bg_mini = 2130837561;
    public static final int fab_bg_normal = 2130837562;
    /**
     * The eighteen ic_ entries run 2130837563 to 2130837580 in name order.
     */
    public static final int ic_call_white_24dp = 2130837563;
    public static final int ic_delete = 2130837564;
    public static final int ic_drawer = 2130837565;
    public static final int ic_error_outline_white_24dp = 2130837566;
    public static final int ic_event_white_24dp = 2130837567;
    public static final int ic_info_outline_white_24dp = 2130837568;
    public static final int ic_launcher = 2130837569;
    public static final int ic_map_white_24dp = 2130837570;
    public static final int ic_navigation_collapse = 2130837571;
    public static final int ic_navigation_expand = 2130837572;
    public static final int ic_open_in_browser_white_24dp = 2130837573;
    public static final int ic_plusone_medium_off_client = 2130837574;
    public static final int ic_plusone_small_off_client = 2130837575;
    public static final int ic_plusone_standard_off_client = 2130837576;
    public static final int ic_plusone_tall_off_client = 2130837577;
    public static final int ic_snooze_white_24dp = 2130837578;
    public static final int ic_sync_white_24dp = 2130837579;
    public static final int ic_upload = 2130837580;
    /**
     * left and right are drawable ids, 2130837581 and 2130837585. IdResources holds view ids under
     * the same two names.
     */
    public static final int left = 2130837581;
    public static final int menu_item_selector = 2130837582;
    public static final int powered_by_google_dark = 2130837583;
    public static final int powered_by_google_light = 2130837584;
    public static final int right = 2130837585;
    public static final int textview_background = 2130837586;
    /**
     * vymo holds the highest value in this class, 2130837587, ending the unbroken run that starts
     * at bg_card.
     */
    public static final int vymo = 2130837587;
}
