/*
 * An activity feed entry with an alert code, a header and a scheduled time. The header goes from
 * HTML to plain text the same way as the inherited name.
 */
package in.lansavik.android.base.model;

import android.text.Html;

public class Alert extends ActivityFeedEntry {
    private String code;
    private String header;
    private long scheduledTime;

    public String getCode() {
        return code;
    }

    public long getScheduledTime() {
        return scheduledTime;
    }

    public String getHeader() {
        return header != null && !header.isEmpty() ? Html.fromHtml(header).toString() : header;
    }
}
