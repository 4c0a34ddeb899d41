package in.lansavik.android.base.model.branding;

/**
 * Model class for colors in branding
 */

public class Colors {
    private String primary;
    private String background;


    public String getPrimary() {
        return primary;
    }

    public String getBackground() {
        return background;
    }
}
