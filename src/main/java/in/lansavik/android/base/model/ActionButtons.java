/*
 * Describes one action button, with its label text, code, image, parameters and tracking URL,
 * exposed through read-only getters.
 */
package in.lansavik.android.base.model;

public class ActionButtons {
    private String text;
    private String code;
    private String image;
    private ActionButtonParams params;
    private String trackUrl;

    public String getText() {
        return text;
    }

    public ActionButtonParams getParams() {
        return params;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getCode() {
        return code;
    }
}
