/*
 * Holds one activity feed record: timestamp, status, type, user, region, location text and
 * details. getName and getDescription turn the stored HTML into plain text.
 */
package in.lansavik.android.base.model;

import android.text.Html;

public class ActivityFeedEntry {

    private long timestamp;
    private String status;
    private String type;
    private String name;
    private String description;
    private CodeName user;
    private String locationString;
    private String details;
    private String date;
    private CodeName region;

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        // Html.fromHtml runs on every call rather than once. Null and empty strings skip the
        // conversion and come back unchanged.
        return name != null && !name.isEmpty() ? Html.fromHtml(name).toString() : name;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description != null && !description.isEmpty() ? Html.fromHtml(description).toString() : description;
    }

    public CodeName getUser() {
        return user;
    }

    public String getLocationString() {
        return locationString;
    }

    public String getDetails() {
        return details;
    }

    public CodeName getRegion() {
        return region;
    }
}
