package in.lansavik.android.base.model;

import android.text.Html;

public class Alert extends ActivityFeedEntry {
    private String code;
    private String header;

    public String getCode() {
        return code;
    }

    public String getHeader() {
        // Header is reduced to plain text like the name. Null and empty pass through.
        return header != null && !header.isEmpty() ? Html.fromHtml(header).toString() : header;
    }
}
