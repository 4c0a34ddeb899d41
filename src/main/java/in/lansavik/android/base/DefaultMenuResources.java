/*
 * Holds one fixed int, default_menu, as a compile-time constant.
 */
package in.lansavik.android.base;

public final class DefaultMenuResources {
    /**
     * Default Menus provided
     */
    public static final int default_menu = 2131034112;
}
