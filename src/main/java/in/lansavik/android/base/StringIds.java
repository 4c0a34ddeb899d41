/*
 * Holds 192 named int constants, one per public static final field, whose values are all distinct
 * and run from 2131099648 to 2131099840 with one value in that span unused. The class has no
 * methods and no instance state, so callers read the fields directly. Each field is a compile-time
 * constant, so the compiler copies its value into every class that references it, and editing a
 * value here reaches a caller only after that caller is recompiled. Field order is not value
 * order, so neither can be inferred from the other.
 */
package in.lansavik.android.base;

/**
 * Declared final, so no subclass can add or shadow constants; the implicit public constructor
 * still exists, but an instance carries nothing beyond the static fields.
 */
public final class StringIds {
    /**
     * Although listed first, this field sits just above the common_google_play_services_ group in
     * value: that group takes 2131099648 through 2131099672, this takes 2131099673, and the values
     * then climb by one per line through chooser_title.
     */
    public static final int wallet_buy_button_place_holder = 2131099673;
    public static final int acquiring_log_progress_dialog_message = 2131099674;
    public static final int add = 2131099675;
    /**
     * This pair, like the add_lead and add_user_activity pairs below, holds consecutive values,
     * but no code here links a base name to its _offline_prefix twin, so each must be referenced
     * on its own.
     */
    public static final int add_hotspot = 2131099676;
    public static final int add_hotspot_offline_prefix = 2131099677;
    public static final int add_lead = 2131099678;
    public static final int add_lead_offline_prefix = 2131099679;
    public static final int add_location = 2131099680;
    public static final int add_pending = 2131099681;
    public static final int add_photo = 2131099682;
    public static final int add_success = 2131099683;
    public static final int add_user_activity = 2131099684;
    public static final int add_user_activity_offline_prefix = 2131099685;
    /**
     * All values are distinct, so any set of these fields can serve together as case labels in one
     * switch statement without a duplicate-label compile error.
     */
    public static final int alert_dialog_title = 2131099686;
    public static final int alerts = 2131099687;
    public static final int app_name = 2131099688;
    public static final int app_version = 2131099689;
    public static final int back = 2131099690;
    public static final int cancel = 2131099691;
    public static final int capture_logs = 2131099692;
    public static final int chooser_title = 2131099693;
    /**
     * Values step from chooser_title's 2131099693 straight to 2131099695 here, so no field holds
     * 2131099694 and a lookup by value must not assume every number in the range maps to a name.
     */
    public static final int com_mixpanel_android_close = 2131099695;
    public static final int com_mixpanel_android_done = 2131099696;
    public static final int com_mixpanel_android_exit = 2131099697;
    public static final int com_mixpanel_android_logo = 2131099698;
    public static final int com_mixpanel_android_next = 2131099699;
    public static final int com_mixpanel_android_notification_image = 2131099700;
    public static final int com_mixpanel_android_previous = 2131099701;
    /**
     * This group holds the lowest values in the class, 2131099648 through 2131099672, one per line
     * in order, even though it is listed after fields with higher values.
     */
    public static final int common_google_play_services_enable_button = 2131099648;
    public static final int common_google_play_services_enable_text = 2131099649;
    public static final int common_google_play_services_enable_title = 2131099650;
    public static final int common_google_play_services_error_notification_requested_by_msg = 2131099651;
    public static final int common_google_play_services_install_button = 2131099652;
    public static final int common_google_play_services_install_text_phone = 2131099653;
    public static final int common_google_play_services_install_text_tablet = 2131099654;
    public static final int common_google_play_services_install_title = 2131099655;
    public static final int common_google_play_services_invalid_account_text = 2131099656;
    public static final int common_google_play_services_invalid_account_title = 2131099657;
    public static final int common_google_play_services_needs_enabling_title = 2131099658;
    public static final int common_google_play_services_network_error_text = 2131099659;
    public static final int common_google_play_services_network_error_title = 2131099660;
    public static final int common_google_play_services_notification_needs_installation_title = 2131099661;
    public static final int common_google_play_services_notification_needs_update_title = 2131099662;
    public static final int common_google_play_services_notification_ticker = 2131099663;
    public static final int common_google_play_services_unknown_issue = 2131099664;
    public static final int common_google_play_services_unsupported_date_text = 2131099665;
    public static final int common_google_play_services_unsupported_text = 2131099666;
    public static final int common_google_play_services_unsupported_title = 2131099667;
    public static final int common_google_play_services_update_button = 2131099668;
    public static final int common_google_play_services_update_text = 2131099669;
    public static final int common_google_play_services_update_title = 2131099670;
    public static final int common_signin_button_text = 2131099671;
    public static final int common_signin_button_text_long = 2131099672;
    /**
     * Values resume at 2131099702, one above the field just before this line, and rise by one per
     * line up to the last field.
     */
    public static final int confirm_delete = 2131099702;
    public static final int confirm_password = 2131099703;
    public static final int confirm_submit = 2131099704;
    public static final int current_password = 2131099705;
    public static final int customer_support = 2131099706;
    public static final int customers_list_fragment = 2131099707;
    public static final int dashboards = 2131099708;
    public static final int date = 2131099709;
    public static final int delete = 2131099710;
    public static final int description = 2131099711;
    public static final int details = 2131099712;
    public static final int device_info_fmt = 2131099713;
    public static final int disable_photo_view = 2131099714;
    public static final int disclaimer = 2131099715;
    public static final int drawer_close = 2131099716;
    public static final int drawer_open = 2131099717;
    public static final int edit_lead = 2131099718;
    public static final int edit_lead_offline_prefix = 2131099719;
    public static final int edit_location = 2131099720;
    public static final int email = 2131099721;
    public static final int error = 2131099722;
    public static final int error_already_selected = 2131099723;
    public static final int error_camera = 2131099724;
    public static final int error_date = 2131099725;
    public static final int error_date_future = 2131099726;
    public static final int error_empty_field = 2131099727;
    public static final int error_invalid = 2131099728;
    public static final int error_invalid_code = 2131099729;
    public static final int error_less_digit = 2131099730;
    public static final int error_location_required = 2131099731;
    public static final int error_location_too_far = 2131099732;
    public static final int error_logs = 2131099733;
    public static final int error_map = 2131099734;
    public static final int error_network = 2131099735;
    public static final int error_open_maps = 2131099736;
    public static final int error_parse = 2131099737;
    public static final int error_photo = 2131099738;
    public static final int error_progress = 2131099739;
    public static final int error_required = 2131099740;
    public static final int error_server = 2131099741;
    public static final int error_time = 2131099742;
    public static final int error_uploading_photo = 2131099743;
    public static final int existing_meeting = 2131099744;
    public static final int failed_to_get_log_message = 2131099745;
    public static final int forgot_password = 2131099746;
    public static final int generate_otp = 2131099747;
    public static final int gps_disabled = 2131099748;
    public static final int high_location_switch_message = 2131099749;
    public static final int high_switch_off = 2131099750;
    public static final int high_switch_on = 2131099751;
    public static final int hotspot_name = 2131099752;
    public static final int hotspot_type = 2131099753;
    public static final int hotspots = 2131099754;
    public static final int last_updated_state = 2131099755;
    public static final int lead_details = 2131099756;
    public static final int lead_name = 2131099757;
    public static final int leads = 2131099758;
    public static final int leads_list_fragment = 2131099759;
    public static final int less_details = 2131099760;
    public static final int lms_update_type = 2131099761;
    public static final int loading = 2131099762;
    public static final int location = 2131099763;
    public static final int location_picker = 2131099764;
    public static final int location_picker_read_only = 2131099765;
    public static final int login = 2131099766;
    public static final int logout = 2131099767;
    public static final int logout_failed = 2131099768;
    public static final int logout_notification_msg = 2131099769;
    public static final int logout_notification_title = 2131099770;
    public static final int main_dialog_text = 2131099771;
    public static final int meeting_time = 2131099772;
    public static final int meeting_update_section_header = 2131099773;
    public static final int menu = 2131099774;
    public static final int message_subject = 2131099775;
    public static final int mixpanel_token = 2131099776;
    public static final int more_details = 2131099777;
    public static final int name = 2131099778;
    public static final int new_password = 2131099779;
    public static final int no_activity = 2131099780;
    public static final int no_data = 2131099781;
    public static final int no_location = 2131099782;
    public static final int no_photo = 2131099783;
    public static final int not_mapped = 2131099784;
    public static final int notifications = 2131099785;
    public static final int notifications_list_fragment = 2131099786;
    public static final int num_pending = 2131099787;
    public static final int ok = 2131099788;
    public static final int open_in_maps = 2131099789;
    public static final int otp_reset_success = 2131099790;
    public static final int overall = 2131099791;
    public static final int password = 2131099792;
    public static final int password_changed_success = 2131099793;
    public static final int password_mismatch = 2131099794;
    public static final int pending_activity = 2131099795;
    public static final int phone = 2131099796;
    public static final int photo = 2131099797;
    public static final int photo_disabled = 2131099798;
    public static final int photo_uploading = 2131099799;
    public static final int preview_not_available = 2131099800;
    public static final int pwd_reset = 2131099801;
    public static final int recent_activity = 2131099802;
    public static final int refresh_settings = 2131099803;
    public static final int region_wise = 2131099804;
    public static final int route_mapping_notification_message = 2131099805;
    public static final int route_mapping_notification_title = 2131099806;
    public static final int route_mapping_toast = 2131099807;
    public static final int search = 2131099808;
    public static final int settings = 2131099809;
    public static final int settings_not_downloaded = 2131099810;
    public static final int settings_updated = 2131099811;
    public static final int setup_geofence_activity = 2131099812;
    public static final int submit = 2131099813;
    public static final int switch_location_message = 2131099814;
    public static final int switch_location_sub_message = 2131099815;
    public static final int switch_off = 2131099816;
    public static final int switch_on = 2131099817;
    public static final int time = 2131099818;
    public static final int title_activity_add_hotspot = 2131099819;
    public static final int title_activity_add_user_activity = 2131099820;
    public static final int title_activity_change_password = 2131099821;
    public static final int title_activity_hotspot_details = 2131099822;
    public static final int title_activity_login = 2131099823;
    public static final int title_activity_update_hotspot = 2131099824;
    public static final int title_activity_user_activities_list = 2131099825;
    public static final int title_activity_user_activity_details = 2131099826;
    public static final int too_many_geofences = 2131099827;
    public static final int unexpected_error = 2131099828;
    public static final int update = 2131099829;
    public static final int update_hotspot_offline_prefix = 2131099830;
    /**
     * update_lead and update_lead_offline_prefix sit two apart, at 2131099831 and 2131099833, with
     * update_lead_hint between them, so the one-apart spacing of the add_ pairs does not hold for
     * every pair.
     */
    public static final int update_lead = 2131099831;
    public static final int update_lead_hint = 2131099832;
    public static final int update_lead_offline_prefix = 2131099833;
    public static final int update_section_header = 2131099834;
    public static final int update_success = 2131099835;
    public static final int updating = 2131099836;
    public static final int user_activity = 2131099837;
    public static final int user_activity_hint = 2131099838;
    public static final int user_activity_list_fragment = 2131099839;
    /**
     * The largest value, 2131099840, is still below Integer.MAX_VALUE of 2147483647, so every
     * constant here is positive and fits an int without overflow.
     */
    public static final int view_location = 2131099840;
}
