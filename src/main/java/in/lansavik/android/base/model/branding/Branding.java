/*
 * Holds branding data, meaning logo entries, colors and disclaimer text, with getters only for
 * colors and disclaimer.
 */
package in.lansavik.android.base.model.branding;

/**
 * Model class for Branding
 */

public class Branding {
    private Logos[] logos;
    private Colors colors;
    private String disclaimer;

    public Colors getColors() {
        return colors;
    }

    public String getDisclaimer() {
        return disclaimer;
    }
}
