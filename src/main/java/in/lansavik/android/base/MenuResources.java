/*
 * Holds two fixed menu ids, hotspot_menu and photo_picker_options, as compile-time constants.
 */
package in.lansavik.android.base;

/**
 * Menu resources defined here
 */
public final class MenuResources {
    public static final int hotspot_menu = 2131230720;
    public static final int photo_picker_options = 2131230721;
}
