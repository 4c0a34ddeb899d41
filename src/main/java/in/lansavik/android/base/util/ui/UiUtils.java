/*
 * Applies stored branding to screens. The one helper reads the branding from BasePreferences and
 * paints the activity's action bar with its primary colour.
 */
package in.lansavik.android.base.util.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import in.lansavik.android.base.model.branding.Branding;
import in.lansavik.android.base.preferences.BasePreferences;

/**
 * Helpers for the look of the screens.
 */
public class UiUtils {

    private UiUtils() {
    }

    /**
     * Colours the action bar with the branding's primary colour, e.g. "#1565C0". Without a stored
     * primary colour or an action bar, nothing changes.
     */
    public static void changeActionBarColor(Activity activity) {
        Branding branding = BasePreferences.getBranding(activity);
        ActionBar actionBar = activity.getActionBar();
        // Every link is checked, so missing branding, colours, primary colour or action bar all
        // leave the bar as it is.
        if (branding != null && branding.getColors() != null && branding.getColors().getPrimary() != null
                && actionBar != null) {
            // Color.parseColor throws IllegalArgumentException for a string it can't parse, for
            // example "blue-ish", and that exception is not caught here.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(branding.getColors().getPrimary())));
        }
    }
}
