/*
 * Item waiting to be sent: a date, name and description for display, plus the url and body to
 * submit.
 */
package in.lansavik.android.base.model;

public class Pending {
    private String date;
    private String name;
    private String description;
    private String url;
    private String body;
    private String filename;

    /**
     * filename is not taken here.
     */
    public Pending(String date, String name, String description, String url, String body) {
        this.date = date;
        this.name = name;
        this.description = description;
        this.url = url;
        this.body = body;
    }

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    /**
     * Until this is called, getFilename returns null, so readers must handle an item with no file
     * attached.
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return this.filename;
    }
}
