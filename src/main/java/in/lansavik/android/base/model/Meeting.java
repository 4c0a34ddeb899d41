/*
 * Holds a meeting's date and its duration in raw form, together with preformatted text for each.
 */
package in.lansavik.android.base.model;

import android.text.Html;

import java.util.Date;

public class Meeting {
    private Date date;
    private long duration;
    private String durationString;
    private String dateString;

    public Meeting(Date date, long duration, String durationString, String dateString) {
        this.date = date;
        this.duration = duration;
        this.durationString = durationString;
        this.dateString = dateString;
    }

    public Date getDate() {
        return date;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Parses the stored date text as HTML and keeps only its text, so "<b>Mon</b>" becomes "Mon".
     * Null or empty text is returned unchanged, because only non-empty input is parsed.
     */
    public String getDateString() {
        if (dateString != null && !dateString.isEmpty()) {
            return Html.fromHtml(dateString).toString();
        }
        return dateString;
    }
}
