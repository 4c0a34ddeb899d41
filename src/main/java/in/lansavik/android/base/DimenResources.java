/*
 * Lists sixteen dimension ids as compile-time int constants with consecutive values 2131165184 to
 * 2131165199, in the same order as the fields.
 */
package in.lansavik.android.base;

public final class DimenResources {
    public static final int activity_horizontal_margin = 2131165184;
    public static final int activity_vertical_margin = 2131165185;
    /**
     * The fab_ entries are ten adjacent ids, 2131165186 to 2131165195, named for spacing, icon,
     * label, shadow, size and stroke.
     */
    public static final int fab_actions_spacing = 2131165186;
    public static final int fab_icon_size = 2131165187;
    public static final int fab_labels_margin = 2131165188;
    public static final int fab_plus_icon_size = 2131165189;
    public static final int fab_plus_icon_stroke = 2131165190;
    public static final int fab_shadow_offset = 2131165191;
    public static final int fab_shadow_radius = 2131165192;
    public static final int fab_size_mini = 2131165193;
    public static final int fab_size_normal = 2131165194;
    public static final int fab_stroke_width = 2131165195;
    public static final int medium_padding = 2131165196;
    public static final int small_padding = 2131165197;
    public static final int text_appearance_tiny = 2131165198;
    public static final int tiny_padding = 2131165199;
}
