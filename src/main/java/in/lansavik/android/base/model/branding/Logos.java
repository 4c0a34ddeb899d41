package in.lansavik.android.base.model.branding;

/**
 * Model class for logo
 */

public class Logos {
    private String url;
    /**
     * Height and width are kept as strings, not parsed numbers.
     */
    private String height;
    private String width;
}
