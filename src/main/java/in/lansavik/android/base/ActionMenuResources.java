/*
 * Holds three menu action ids as literal compile-time constants, not read from R.id as in
 * IdResources.
 */
package in.lansavik.android.base;

public final class ActionMenuResources {
    /**
     * Actions defined here
     */
    public static final int add_hotspot = 2131558400;
    public static final int add_lead = 2131558401;
    public static final int add_user_activity = 2131558402;
}
