/*
 * Maps color names to fixed int ids as public static final literals, so callers inline each number
 * at compile time and must be recompiled when a value here changes. The 43 values fill 2131296256
 * to 2131296298 with no gaps or repeats, but the listing is ordered by name rather than by value.
 */
package in.lansavik.android.base;

public final class ColorResources {
    public static final int aia_actionbar_background = 2131296256;
    public static final int attention_text = 2131296257;
    public static final int background = 2131296258;
    public static final int bar_chart_bg = 2131296259;
    public static final int bar_chart_fg = 2131296260;
    public static final int bar_chart_text = 2131296261;
    /**
     * The three com_mixpanel_android entries take consecutive values 2131296262 to 2131296264,
     * inside the same run as the other colors.
     */
    public static final int com_mixpanel_android_notification_full_bg = 2131296262;
    public static final int com_mixpanel_android_notification_mini_bg = 2131296263;
    public static final int com_mixpanel_android_selected = 2131296264;
    public static final int common_action_bar_splitter = 2131296265;
    /**
     * The common_signin_btn entries from here through the light pressed variant run 2131296266 to
     * 2131296274 in listing order.
     */
    public static final int common_signin_btn_dark_text_default = 2131296266;
    public static final int common_signin_btn_dark_text_disabled = 2131296267;
    public static final int common_signin_btn_dark_text_focused = 2131296268;
    public static final int common_signin_btn_dark_text_pressed = 2131296269;
    public static final int common_signin_btn_default_background = 2131296270;
    public static final int common_signin_btn_light_text_default = 2131296271;
    public static final int common_signin_btn_light_text_disabled = 2131296272;
    public static final int common_signin_btn_light_text_focused = 2131296273;
    public static final int common_signin_btn_light_text_pressed = 2131296274;
    /**
     * These two break the ascending order at 2131296295 and 2131296296, after
     * wallet_link_text_light at 2131296294, so a value cannot be inferred from its place in the
     * list.
     */
    public static final int common_signin_btn_text_dark = 2131296295;
    public static final int common_signin_btn_text_light = 2131296296;
    public static final int divider = 2131296275;
    public static final int menu_background = 2131296276;
    public static final int pending_activity_bg = 2131296277;
    /**
     * percentage_0 to percentage_3 are four consecutive ids, 2131296278 to 2131296281, so
     * percentage_0 plus n gives index n only while this run stays contiguous.
     */
    public static final int percentage_0 = 2131296278;
    public static final int percentage_1 = 2131296279;
    public static final int percentage_2 = 2131296280;
    public static final int percentage_3 = 2131296281;
    public static final int wallet_bright_foreground_disabled_holo_light = 2131296282;
    public static final int wallet_bright_foreground_holo_dark = 2131296283;
    public static final int wallet_bright_foreground_holo_light = 2131296284;
    public static final int wallet_dim_foreground_disabled_holo_dark = 2131296285;
    public static final int wallet_dim_foreground_holo_dark = 2131296286;
    public static final int wallet_dim_foreground_inverse_disabled_holo_dark = 2131296287;
    public static final int wallet_dim_foreground_inverse_holo_dark = 2131296288;
    public static final int wallet_highlighted_text_holo_dark = 2131296289;
    public static final int wallet_highlighted_text_holo_light = 2131296290;
    public static final int wallet_hint_foreground_holo_dark = 2131296291;
    public static final int wallet_hint_foreground_holo_light = 2131296292;
    public static final int wallet_holo_blue_light = 2131296293;
    public static final int wallet_link_text_light = 2131296294;
    public static final int wallet_primary_text_holo_light = 2131296297;
    public static final int wallet_secondary_text_holo_dark = 2131296298;
}
