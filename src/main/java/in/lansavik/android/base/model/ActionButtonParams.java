/*
 * Read-only holder for an action button's parameters, such as phone, coordinates kept as strings,
 * code, last update type, next state and URL; it has no setters.
 */
package in.lansavik.android.base.model;

public class ActionButtonParams {
    private String phone;
    private String latitude;
    private String longitude;
    private String code;
    private String lastUpdateType;
    private String activity;
    private String name;
    private String nextState;
    private String url;

    public String getPhone() {
        return phone;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getCode() {
        return code;
    }

    public String getLastUpdateType() {
        return lastUpdateType;
    }

    public String getActivity() {
        return activity;
    }

    public String getNextState() {
        return nextState;
    }

    public String getUrl() {
        return url;
    }
}
