/*
 * Edits a lead's meeting through a single "meeting" input. The input is filled from the lead's
 * current meeting as JSON with the date in milliseconds and the duration. getInputField builds it
 * using the options and show-all flag configured for the lead's current state in preferences.
 * Submission sends the lead code to the update-meeting URL. No pending type, pending subtype or
 * event name is supplied, and no event data is added.
 */
package in.lansavik.android.base.lead;

import android.os.Bundle;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.activity.VymoBaseAddActivity;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.model.CodeName;
import in.lansavik.android.base.model.Lead;
import in.lansavik.android.base.model.Meeting;
import in.lansavik.android.base.util.BaseUrls;
import in.lansavik.android.base.util.EventManager;
import in.lansavik.android.base.util.InputFieldType;
import in.lansavik.android.base.util.InputFieldValue;
import in.lansavik.android.base.util.InputFields;
import in.lansavik.android.base.util.InputFieldsGroup;
import in.lansavik.android.base.util.MeetingInputField;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Activity to update the meeting of a lead
 */
public class UpdateMeetingActivity extends VymoBaseAddActivity<Lead, Lead> implements InputFieldsGroup.CustomInputFields {
    private final String tag = getClass().getSimpleName();
    /**
     * Loaded in setupViews before the input group is built, because getInputField reads it while
     * the group creates its field.
     */
    private Map<String, InputFieldType[]> meetingFieldTypes;

    @Override
    protected Lead parseInput(String s) {
        return parseLead(s);
    }

    @Override
    protected String getScreenName() {
        return "UpdateMeetingActivity";
    }

    @Override
    protected void setupViews(Bundle b) {
        meetingFieldTypes = BasePreferences.getInputFields(this);
        // One required field, with code and type "meeting" and the hint "New Date".
        InputFieldType[] types = {new InputFieldType("meeting", "meeting", true, "New Date")};
        // The lead's meeting fills the field, in the form the field reads back.
        Meeting meeting = getInput().getMeeting();
        // For example, a date of 1000 ms and a duration of "30" give
        // {"date":1000,"duration":"30"}. With no meeting the values are null and the field starts
        // empty.
        List<InputFieldValue> values = meeting == null ? null : Collections.singletonList(new InputFieldValue("meeting", "meeting",
                null, "{\"date\":" + meeting.getDate().getTime() + ",\"duration\":\"" + meeting.getDuration() + "\"}"));
        addInputField("inputs",
          new InputFieldsGroup(this,b, values, Arrays.asList(types), this, InputFields.InputField.EditMode.WRITE));
    }

    private CodeName[] getMeetingOptions(String state) {
        // Returns the options of the first meeting-typed field configured for the state, or null
        // when the state has none.
        InputFieldType[] fieldTypes = meetingFieldTypes.get(state);
        if (fieldTypes != null) {
            for (InputFieldType fieldType : fieldTypes) {
                if (fieldType.getType().equals("meeting")) {
                    return fieldType.getCodeNameSpinnerOptions();
                }
            }
        }
        return null;
    }

    private boolean isShowAllMeetings(String state) {
        InputFieldType[] fieldTypes = meetingFieldTypes.get(state);
        if (fieldTypes != null) {
            for (InputFieldType fieldType : fieldTypes) {
                if (fieldType.getType().equals("meeting")) {
                    return fieldType.isShowAllMeetings();
                }
            }
        }
        // With no meeting field configured for the state, all meetings are shown.
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPrepareSubmit(Map m) {
        // The lead code is sent JSON-encoded, the same way UpdateLeadStateActivity sends it.
        m.put("code", JsonMapper.getInstance().toJson(getInput().getCode()));
    }

    protected Lead parseLead(String s) {
        return JsonMapper.getInstance().fromJson(s, Lead.class);
    }

    @Override
    protected String getUrl() {
        return BaseUrls.getUpdateMeetingUrl(this);
    }

    @Override
    protected Class getResponseClass() {
        return Lead.class;
    }

    @Override
    protected String getPendingType() {
        // Null pending type, subtype and event name give this screen no offline label and no named
        // event.
        return null;
    }

    @Override
    protected String getPendingSubtype() {
        return null;
    }

    @Override
    protected String getEventName() {
        return null;
    }

    @Override
    protected void addEventData(Lead response, EventManager.Event event) {}

    @Override
    protected void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
    }

    @Override
    public InputFields.InputField getInputField(InputFieldType inputFieldType, Bundle savedState, String value) {
        MeetingInputField meetingInput;
        if (inputFieldType.getType().equals("meeting")){
            // Options and the show-all flag follow the lead's current state, while the dates and
            // the hint come from the field type.
            String state = getInput().getState();
            meetingInput = new MeetingInputField(this, inputFieldType.getCode(), inputFieldType.getHint(), value,
                                                     getMeetingOptions(state), inputFieldType
                                                             .getMinDate(),
                                                     inputFieldType
                                                             .getMaxDate(), isShowAllMeetings(state),
                                                     savedState);
        } else {
            // Only the meeting type is built here; any other type yields null.
            meetingInput = null;
        }
        return meetingInput;
    }
}
