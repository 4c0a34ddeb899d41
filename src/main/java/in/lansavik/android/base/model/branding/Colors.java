package in.lansavik.android.base.model.branding;

/**
 * Model class for colors in branding
 */

public class Colors {
    private String primary;
    private String background;


    /**
     * primary has no getter; only background is exposed here.
     */
    public String getBackground() {
        return background;
    }
}
