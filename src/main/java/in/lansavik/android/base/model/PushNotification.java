package in.lansavik.android.base.model;

import android.os.Bundle;

import in.lansavik.android.JsonMapper;

/**
 * Push notification, built either empty or from a message's extras Bundle. Each known key is
 * copied into its field: the id and the flags are parsed from text, and buttons and params are
 * decoded from JSON through JsonMapper. Keys that are absent keep their defaults: a zero id, null
 * strings, and false flags except cancelable, which starts as true. The title and message getters
 * turn null into an empty string.
 */
public class PushNotification extends BaseResponse {
    private int id;
    private String title;
    private String msg;
    private String trackUrl;
    private boolean delete;
    private boolean cancelable = true;
    private boolean alwaysShow;
    private ActionButtons[] buttons;
    private ActionButtonParams params;
    private String type;

    public PushNotification() {
    }

    public PushNotification(Bundle extras) {
        // Integer.parseInt turns "42" into 42, but a non-numeric or null value throws
        // NumberFormatException and stops construction.
        if (extras.containsKey("id"))
            id = Integer.parseInt(extras.getString("id"));
        if (extras.containsKey("title"))
            title = extras.getString("title");
        if (extras.containsKey("msg"))
            msg = extras.getString("msg");
        if (extras.containsKey("track_url"))
            trackUrl = extras.getString("track_url");
        // GCM delivers every value as text, so the flags are read from "true"/"false" (a real
        // boolean reads the same way); anything else is false, which also overrides the
        // cancelable default.
        if (extras.containsKey("delete"))
            delete = Boolean.parseBoolean(String.valueOf(extras.get("delete")));
        if (extras.containsKey("cancelable"))
            cancelable = Boolean.parseBoolean(String.valueOf(extras.get("cancelable")));
        if (extras.containsKey("always_show"))
            alwaysShow = Boolean.parseBoolean(String.valueOf(extras.get("always_show")));
        // The value is decoded as a JSON array of ActionButtons, while params below is decoded as
        // a single ActionButtonParams object.
        if (extras.containsKey("buttons"))
            buttons = JsonMapper.getInstance().fromJson(extras.getString("buttons"), ActionButtons[].class);
        if (extras.containsKey("params"))
            params = JsonMapper.getInstance().fromJson(extras.getString("params"), ActionButtonParams.class);
        if (extras.containsKey("type"))
            type = extras.getString("type");
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        // A null title becomes "", so callers can display it without checking.
        return title != null ? title : "";
    }

    public String getMsg() {
        return msg != null ? msg : "";
    }

    /**
     * Null when the extras had no track_url key.
     */
    public String getTrackUrl() {
        return trackUrl;
    }

    public ActionButtons[] getButtons() {
        return buttons;
    }

    public ActionButtonParams getParams() {
        return params;
    }

    public String getType() {
        return type;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public boolean isAlwaysShow() {
        return alwaysShow;
    }
}
