/*
 * One activity by a user: code, type, a name and a description read as HTML, optional photo
 * details, a timestamp, a location, a user location text, the acting user, and the entered input
 * values. The two display getters return the name and the description with their markup stripped.
 */
package in.lansavik.android.base.model;

import android.text.Html;

import in.lansavik.android.base.util.InputFieldValue;

import java.util.List;

public class UserActivity extends BaseResponse {
    private String code;
    private String type;
    private String name;
    private PhotoDetails photoDetails;
    private long timestamp;
    private String description;
    private VymoLocation location;
    private String userLocationString;
    private CodeName user;
    private List<InputFieldValue> inputs;

    public long getTimestamp() {
        return timestamp;
    }

    public String getCode() {
        return code;
    }

    /**
     * Html.fromHtml parses the name and toString keeps only its text, so "A &amp; B" becomes "A &
     * B". A null or empty name is returned unchanged.
     */
    public String getDisplayName() {
        if (name != null && !name.isEmpty()) {
            return Html.fromHtml(name).toString();
        }
        return name;
    }

    public String getType() {
        return type;
    }

    public CodeName getUser() {
        return user;
    }

    /**
     * location is the only field with a setter, so a location can be attached after the object is
     * built.
     */
    public void setLocation(VymoLocation location) {
        this.location = location;
    }

    public String getUserLocationString() {
        return userLocationString;
    }

    public String getDisplayDescription() {
        if (description != null && !description.isEmpty()) {
            return Html.fromHtml(description).toString();
        }
        return description;
    }

    public List<InputFieldValue> getInputs() {
        return inputs;
    }
}
