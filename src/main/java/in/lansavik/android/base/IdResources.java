/*
 * Re-exports view and attribute ids from the generated R.id class under identical names, so each
 * field holds whatever R.id assigns rather than a hand-written number. Because of this, these
 * values follow the resource build instead of being fixed here. Whether they are compile-time
 * constants depends on how R.id declares its fields. Names shared with the other classes, such as
 * crosshair, left, right, divider, legend and text_fields, still refer to different resources in
 * each class.
 */
package in.lansavik.android.base;

/**
 * Resource ids of views and layout attribute values
 */
public final class IdResources {
    /**
     * Each numbered action comes as a triple: the action itself, its container and its text,
     * repeated for 1, 2 and 3.
     */
    public static final int action_1 = R.id.action_1;
    public static final int action_1_container = R.id.action_1_container;
    public static final int action_1_text = R.id.action_1_text;
    public static final int action_2 = R.id.action_2;
    public static final int action_2_container = R.id.action_2_container;
    public static final int action_2_text = R.id.action_2_text;
    public static final int action_3 = R.id.action_3;
    public static final int action_3_container = R.id.action_3_container;
    public static final int action_3_text = R.id.action_3_text;
    /**
     * These three names match the literal constants in ActionMenuResources, but here they come
     * from R.id, so the two classes can hold different numbers for the same name.
     */
    public static final int add_hotspot = R.id.add_hotspot;
    public static final int add_lead = R.id.add_lead;
    public static final int add_user_activity = R.id.add_user_activity;
    public static final int additional_text_fields = R.id.additional_text_fields;
    /**
     * alarm_service_toggle, high_location_toggle and photo_toggle are separate view ids from the
     * generic toggle and toggle_text further down.
     */
    public static final int alarm_service_toggle = R.id.alarm_service_toggle;
    public static final int app_version = R.id.app_version;
    public static final int app_version_label = R.id.app_version_label;
    public static final int back = R.id.back;
    public static final int btn_update_meeting = R.id.btn_update_meeting;
    public static final int buttons = R.id.buttons;
    public static final int cancel = R.id.cancel;
    public static final int capture_logs = R.id.capture_logs;
    public static final int charts = R.id.charts;
    /**
     * The password-related ids are spread alphabetically. confirm_password, current_password,
     * new_password, password and pwd_reset each come from their own R.id entry.
     */
    public static final int confirm_password = R.id.confirm_password;
    public static final int content_frame = R.id.content_frame;
    public static final int crosshair = R.id.crosshair;
    public static final int current_password = R.id.current_password;
    public static final int customer_support_email = R.id.customer_support_email;
    public static final int customer_support_label = R.id.customer_support_label;
    public static final int customer_support_phone = R.id.customer_support_phone;
    public static final int date = R.id.date;
    public static final int delete = R.id.delete;
    public static final int description = R.id.description;
    public static final int disclaimer = R.id.disclaimer;
    public static final int disclaimer_label = R.id.disclaimer_label;
    public static final int divider = R.id.divider;
    /**
     * drawer_layout, left_drawer, left_drawer_icon and right_drawer_icon are four separate ids,
     * each read from R.id under the same name.
     */
    public static final int drawer_layout = R.id.drawer_layout;
    public static final int edit = R.id.edit;
    public static final int edit_profile = R.id.edit_profile;
    public static final int email = R.id.email;
    public static final int email_label = R.id.email_label;
    public static final int error = R.id.error;
    public static final int filters_container = R.id.filters_container;
    public static final int group_name = R.id.group_name;
    public static final int header = R.id.header;
    public static final int high_location_toggle = R.id.high_location_toggle;
    public static final int image = R.id.image;
    public static final int image_view = R.id.image_view;
    public static final int input_fields = R.id.input_fields;
    public static final int item_name = R.id.item_name;
    public static final int left_drawer = R.id.left_drawer;
    public static final int left_drawer_icon = R.id.left_drawer_icon;
    public static final int legend = R.id.legend;
    /**
     * loading and loading_and_error are distinct ids. The latter shares its name with a layout in
     * LayoutResources but is a view id, not a layout.
     */
    public static final int loading = R.id.loading;
    public static final int loading_and_error = R.id.loading_and_error;
    public static final int location = R.id.location;
    public static final int logout = R.id.logout;
    public static final int map = R.id.map;
    public static final int map_container = R.id.map_container;
    public static final int mapped = R.id.mapped;
    public static final int meeting_container = R.id.meeting_container;
    public static final int meeting_header = R.id.meeting_header;
    public static final int meeting_time = R.id.meeting_time;
    public static final int name = R.id.name;
    public static final int name_label = R.id.name_label;
    public static final int new_password = R.id.new_password;
    public static final int num_pending = R.id.num_pending;
    public static final int open_in_maps = R.id.open_in_maps;
    public static final int other_server = R.id.other_server;
    public static final int overall_charts = R.id.overall_charts;
    public static final int overall_name = R.id.overall_name;
    public static final int password = R.id.password;
    public static final int pending = R.id.pending;
    public static final int phone = R.id.phone;
    public static final int photo_toggle = R.id.photo_toggle;
    public static final int pre_filters = R.id.pre_filters;
    public static final int pwd_reset = R.id.pwd_reset;
    public static final int refresh_settings = R.id.refresh_settings;
    public static final int region = R.id.region;
    public static final int right_drawer_icon = R.id.right_drawer_icon;
    public static final int search = R.id.search;
    public static final int selected_text = R.id.selected_text;
    public static final int server = R.id.server;
    public static final int status = R.id.status;
    public static final int submit = R.id.submit;
    public static final int text = R.id.text;
    public static final int text_fields = R.id.text_fields;
    public static final int time = R.id.time;
    public static final int title = R.id.title;
    public static final int toggle = R.id.toggle;
    public static final int toggle_text = R.id.toggle_text;
    public static final int txt_forgot_password = R.id.txt_forgot_password;
    public static final int type = R.id.type;
    public static final int update_state = R.id.update_state;
    public static final int updates = R.id.updates;
    public static final int username = R.id.username;
    public static final int value = R.id.value;
    /**
     * From chart onward the fields no longer follow alphabetical order, so check for an entry by
     * name rather than by position when adding one.
     */
    public static final int chart = R.id.chart;
    public static final int grayscale = R.id.grayscale;
    /**
     * fab_expand_menu_button and fab_label are view ids. The fab_ sizes and backgrounds live in
     * DimenResources and DrawableResources.
     */
    public static final int fab_expand_menu_button = R.id.fab_expand_menu_button;
    public static final int fab_label = R.id.fab_label;
    public static final int monochrome = R.id.monochrome;
    public static final int whitespace = R.id.whitespace;
    public static final int filters = R.id.filters;
    /**
     * header_container, overall_dashboards and item_wise_dashboards are distinct from header,
     * overall_charts and overall_name above, even though the names overlap.
     */
    public static final int header_container = R.id.header_container;
    public static final int overall_dashboards = R.id.overall_dashboards;
    public static final int item_wise_dashboards = R.id.item_wise_dashboards;
    public static final int layout = R.id.layout;
    public static final int selectionDetails = R.id.selectionDetails;
    public static final int buyButton = R.id.buyButton;
    /**
     * As the class comment notes, these also cover layout attribute values. Entries such as
     * match_parent and wrap_content are R.id values, not the platform's layout size constants.
     */
    public static final int match_parent = R.id.match_parent;
    public static final int wrap_content = R.id.wrap_content;
    /**
     * buy_with_google, buy_now and book_now, with buyButton and selectionDetails above, mix naming
     * styles, so each name must be copied exactly as R.id declares it.
     */
    public static final int buy_with_google = R.id.buy_with_google;
    public static final int buy_now = R.id.buy_now;
    public static final int book_now = R.id.book_now;
    public static final int classic = R.id.classic;
    /**
     * up, right, down and left are split across the list, with left coming after strict_sandbox,
     * and each is its own R.id value.
     */
    public static final int up = R.id.up;
    public static final int right = R.id.right;
    public static final int down = R.id.down;
    public static final int none = R.id.none;
    public static final int satellite = R.id.satellite;
    public static final int terrain = R.id.terrain;
    public static final int hybrid = R.id.hybrid;
    /**
     * holo_dark and holo_light share suffixes with several wallet_ color names but are ids, not
     * colors.
     */
    public static final int holo_dark = R.id.holo_dark;
    public static final int holo_light = R.id.holo_light;
    public static final int production = R.id.production;
    public static final int sandbox = R.id.sandbox;
    public static final int strict_sandbox = R.id.strict_sandbox;
    public static final int left = R.id.left;
    /**
     * mini and normal match the suffixes of fab_size_mini and fab_size_normal in DimenResources,
     * yet they are separate id values.
     */
    public static final int mini = R.id.mini;
    public static final int normal = R.id.normal;
    /**
     * The com_mixpanel_android entries close the class and carry the same long prefix as the
     * matching color, drawable and layout names.
     */
    public static final int com_mixpanel_android_activity_survey_id = R.id.com_mixpanel_android_activity_survey_id;
    public static final int com_mixpanel_android_notification_gradient = R.id.com_mixpanel_android_notification_gradient;
    public static final int com_mixpanel_android_notification_bottom_wrapper = R.id.com_mixpanel_android_notification_bottom_wrapper;
    public static final int com_mixpanel_android_notification_title = R.id.com_mixpanel_android_notification_title;
    public static final int com_mixpanel_android_notification_subtext = R.id.com_mixpanel_android_notification_subtext;
    public static final int com_mixpanel_android_notification_button = R.id.com_mixpanel_android_notification_button;
    public static final int com_mixpanel_android_notification_image = R.id.com_mixpanel_android_notification_image;
    public static final int com_mixpanel_android_button_previous = R.id.com_mixpanel_android_button_previous;
    public static final int com_mixpanel_android_progress_text = R.id.com_mixpanel_android_progress_text;
    public static final int com_mixpanel_android_button_next = R.id.com_mixpanel_android_button_next;
    public static final int com_mixpanel_android_button_exit = R.id.com_mixpanel_android_button_exit;
    public static final int com_mixpanel_android_question_card_holder = R.id.com_mixpanel_android_question_card_holder;
    public static final int com_mixpanel_android_multiple_choice_answer_text = R.id.com_mixpanel_android_multiple_choice_answer_text;
    public static final int com_mixpanel_android_button_exit_wrapper = R.id.com_mixpanel_android_button_exit_wrapper;

}
