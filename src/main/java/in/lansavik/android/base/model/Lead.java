package in.lansavik.android.base.model;

import android.text.Html;

import in.lansavik.android.base.util.InputFieldType;
import in.lansavik.android.base.util.InputFieldValue;

import java.util.List;
import java.util.Map;

/**
 * A lead record with code, name, owning user, location, region, input values, updates, meeting,
 * photo details, allowed next states, offers, and input field definitions for creating and
 * updating. Only code, location and last update type have setters; everything else is read-only
 * after loading.
 */
public class Lead extends BaseResponse {

    private String code;
    private String name;
    private CodeName user;
    private VymoLocation location;
    private String description;
    private CodeName region;
    private List<InputFieldValue> inputs;
    private List<InputFieldValue> additionalInputs;
    private Map<String, String> inputsMap;
    private List<LeadUpdate> updates;
    private String lastUpdateType;
    private boolean canUpdate;
    private Meeting meeting;
    private PhotoDetails photoDetails;
    private List<CodeName> nextStates;
    private Map<String, List<InputFieldType>> inputFields;
    private Map<String, List<InputFieldType>> updateInputFields;
    private List<InputFieldValue> offers;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Name and description come back as plain text converted from HTML, converted again on every
     * call. Null and empty values are returned unchanged.
     */
    public String getName() {
        return name != null && !name.isEmpty() ? Html.fromHtml(name).toString() : name;
    }

    public CodeName getUser() {
        return user;
    }

    /**
     * Returns lastUpdateType, the same value as getLastUpdateType, so setLastUpdateType also
     * changes the state reported here.
     */
    public String getState() {
        return lastUpdateType;
    }

    public CodeName getRegion() {
        return region;
    }

    public void setLocation(VymoLocation location) {
        this.location = location;
    }

    public String getDescription() {
        return description != null && !description.isEmpty() ? Html.fromHtml(description).toString() : description;
    }

    public List<InputFieldValue> getInputs() {
        return inputs;
    }

    public List<InputFieldValue> getAdditionalInputs() {
        return additionalInputs;
    }

    public Map<String, String> getInputsMap() {
        return inputsMap;
    }

    public List<LeadUpdate> getUpdates() {
        return updates;
    }

    public String getLastUpdateType() {
        return lastUpdateType;
    }

    public void setLastUpdateType(String lastUpdateType) {
        this.lastUpdateType = lastUpdateType;
    }

    public boolean isCanUpdate() {
        return canUpdate;
    }

    public Meeting getMeeting() {
        return meeting;
    }

    public List<CodeName> getNextStates() {
        return nextStates;
    }

    /**
     * Both field maps are returned as the stored instances, so edits by a caller show up in this
     * lead.
     */
    public Map<String, List<InputFieldType>> getInputFields() {
        return inputFields;
    }

    public Map<String, List<InputFieldType>> getUpdateInputFields() {
        return updateInputFields;
    }

    public List<InputFieldValue> getOffers() {
        return offers;
    }
}
