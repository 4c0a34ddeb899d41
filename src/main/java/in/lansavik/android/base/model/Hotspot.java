/*
 * A hotspot with code, name, type, location, starred flag, description, input values and owning
 * user. Name and description are converted from HTML to plain text on every read. Null and empty
 * strings pass through unchanged.
 */
package in.lansavik.android.base.model;

import android.text.Html;

import in.lansavik.android.base.util.InputFieldValue;

import java.util.List;

public class Hotspot extends BaseResponse {
    private String code;
    private String name;
    private String type;
    private VymoLocation location;
    private boolean starred;
    private String description;
    private List<InputFieldValue> inputs;
    private CodeName user;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name != null && !name.isEmpty() ? Html.fromHtml(name).toString() : name;
    }

    public String getType() {
        return type;
    }

    public CodeName getUser() {
        return user;
    }

    public VymoLocation getLocation() {
        return location;
    }

    /**
     * The only setter, which lets a caller replace the location after the hotspot is built.
     */
    public void setLocation(VymoLocation location) {
        this.location = location;
    }

    public boolean isStarred() {
        return starred;
    }

    public String getDescription() {
        return description != null && !description.isEmpty() ? Html.fromHtml(description).toString() : description;
    }

    public List<InputFieldValue> getInputs() {
        return inputs;
    }
}
