/*
 * Assigns each layout a fixed int id as a compile-time constant. The 52 values run from 2130903040
 * to 2130903091, rising by one per field in listing order. Callers inline them, so they must be
 * recompiled when one changes.
 */
package in.lansavik.android.base;

/**
 * Resources which map directly to layout xmls defined for the app
 */
public final class LayoutResources {
    /**
     * activity_feed_row starts the run at 2130903040, so a field's value is that base plus its
     * zero-based position; for example, bar_chart is the seventh field and equals 2130903046.
     */
    public static final int activity_feed_row = 2130903040;
    public static final int activity_main = 2130903041;
    public static final int add_activity = 2130903042;
    public static final int alert_row = 2130903043;
    public static final int attention_text = 2130903044;
    public static final int bar = 2130903045;
    public static final int bar_chart = 2130903046;
    public static final int bar_chart_row = 2130903047;
    public static final int bar_chart_row_no_name = 2130903048;
    public static final int base_details_activity = 2130903049;
    public static final int base_list_fragment = 2130903050;
    public static final int check_box_row_item = 2130903051;
    /**
     * The seven com_mixpanel_android layouts, 2130903052 to 2130903058, are listed among the other
     * layouts with no separate handling here.
     */
    public static final int com_mixpanel_android_activity_notification_full = 2130903052;
    public static final int com_mixpanel_android_activity_notification_mini = 2130903053;
    public static final int com_mixpanel_android_activity_survey = 2130903054;
    public static final int com_mixpanel_android_first_choice_answer = 2130903055;
    public static final int com_mixpanel_android_last_choice_answer = 2130903056;
    public static final int com_mixpanel_android_middle_choice_answer = 2130903057;
    public static final int com_mixpanel_android_question_card = 2130903058;
    public static final int dashboard_header = 2130903059;
    public static final int fragment_wrapper_activity = 2130903060;
    public static final int hotspot_row = 2130903061;
    public static final int image_based_input_field = 2130903062;
    public static final int image_dialog = 2130903063;
    public static final int lead_additional_fields = 2130903064;
    public static final int lead_details = 2130903065;
    public static final int lead_details_header = 2130903066;
    public static final int lead_row = 2130903067;
    public static final int lead_update_details = 2130903068;
    public static final int legend = 2130903069;
    public static final int legend_bar = 2130903070;
    public static final int legend_text = 2130903071;
    public static final int loading_add_cancel = 2130903072;
    /**
     * loading_and_error names a layout here and a view id in IdResources, and the two must not be
     * swapped.
     */
    public static final int loading_and_error = 2130903073;
    public static final int location_picker_activity = 2130903074;
    public static final int login = 2130903075;
    public static final int meeting_row = 2130903076;
    public static final int menu_branding_header = 2130903077;
    public static final int menu_header = 2130903078;
    public static final int menu_item = 2130903079;
    public static final int multi_select_row_item = 2130903080;
    public static final int multiple_bar_chart_row = 2130903081;
    public static final int name_value = 2130903082;
    public static final int notification_row = 2130903083;
    public static final int password_change = 2130903084;
    public static final int pending_activity_fragment = 2130903085;
    public static final int pending_activity_row = 2130903086;
    public static final int server_select_dialog = 2130903087;
    public static final int setup_geofences_fragment = 2130903088;
    /**
     * text_fields and textfields are two different layouts, 2130903089 and 2130903090, despite
     * their near-identical names. IdResources also has a view id called text_fields.
     */
    public static final int text_fields = 2130903089;
    public static final int textfields = 2130903090;
    public static final int user_profile_fragment = 2130903091;
}
