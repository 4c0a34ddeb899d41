/*
 * Form screen for adding a user activity on top of VymoBaseAddActivity, which handles submission,
 * offline queuing and event reporting through the hooks overridden here. The form fields come from
 * a HotspotInputFields object read from shared preferences under "input_fields". They are wrapped
 * in one InputFieldsGroup registered as "inputs". The queued entry's type label is built from the
 * "name" field, and its subtype from the "type" field.
 */
package in.lansavik.android.base.user_activity;

import android.os.Bundle;

import in.lansavik.android.base.activity.VymoBaseAddActivity;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.model.HotspotInputFields;
import in.lansavik.android.base.model.UserActivity;
import in.lansavik.android.base.util.EventManager;
import in.lansavik.android.base.util.InputFieldType;
import in.lansavik.android.base.util.InputFields.CodeNameSpinnerInputField;
import in.lansavik.android.base.util.InputFields.InputField;
import in.lansavik.android.base.util.InputFieldsGroup;
import in.lansavik.android.base.util.Util;

import java.util.ArrayList;
import java.util.List;

public class VymoBaseAddUserActivity extends VymoBaseAddActivity<UserActivity, UserActivity> {

    @Override
    protected String getScreenName() {
        return "Add User Activity";
    }

    private final String userActivitiesPath = "/user_activities?";

    private HotspotInputFields inputFields;

    private InputFieldsGroup fieldsGroup;

    @SuppressWarnings("unchecked")
    @Override
    protected void setupViews(Bundle savedInstanceState) {

        // A title from the strings map takes the place of the string resource when it is present.
        if(getStrings() != null && getStrings().containsKey("add_user_activity")){
            setTitle(getStrings().get("add_user_activity"));
        } else{
            setTitle(StringIds.title_activity_add_user_activity);

        }

        // The shared preference entry must already be stored, because the result is used below
        // without a null check.
        inputFields = Util.getObjectFromSharedPrefs(
                getActivity(),
                "input_fields", HotspotInputFields.class);

        List<InputFieldType> fields = inputFields.getAddUserActivityFields();
        // A missing field list gives an empty form instead of a failure.
        if (fields == null) {
            fields = new ArrayList<>();
        }

        fieldsGroup = new InputFieldsGroup(this, savedInstanceState, null, fields, null, InputField.EditMode.WRITE);
        addInputField("inputs", fieldsGroup);
    }

    @Override
    protected String getUrl() {
        return buildUrl();
    }

    @Override
    protected Class<UserActivity> getResponseClass() {
        return UserActivity.class;
    }

    @Override
    protected String getPendingType() {
        String offlinePrefix;
        if (getStrings() != null && getStrings().containsKey("add_user_activity_offline_prefix")) {
            offlinePrefix = getStrings().get("add_user_activity_offline_prefix");
        } else {
            offlinePrefix = getString(StringIds.add_user_activity_offline_prefix);
        }
        // Needs a field with code "name". For example, prefix "Offline: " and name "Visit" give
        // "Offline: Visit".
        return offlinePrefix + fieldsGroup.getInputField("name").getValue();
    }


    @Override
    protected String getPendingSubtype() {
        String type = null;

        InputField activityTypeInputField = fieldsGroup.getInputField("type");
        if (activityTypeInputField != null) {
            // For a code-name spinner, the shown name is used instead of getValue. If there is no
            // "type" field, the subtype is null.
            if (activityTypeInputField instanceof CodeNameSpinnerInputField) {
                type = ((CodeNameSpinnerInputField) activityTypeInputField).getName();
            } else {
                type = activityTypeInputField.getValue();
            }
        }

        return type;
    }

    @Override
    protected String getEventName() {
        return "user_activity_added";
    }

    @Override
    protected void addEventData(UserActivity result, EventManager.Event event) {
        // Tags the reported event with the new activity's code and type, read from the server
        // result.
        event.addData("code", result.getCode())
                .addData("type", result.getType());
    }

    @Override
    protected void onResponseReceived(UserActivity result) {

    }

    private String buildUrl() {
        return BasePreferences.getBaseUrl(this) + userActivitiesPath;
    }
}
