/*
 * Builds the form for creating a hotspot or editing an existing one. setupViews picks the mode
 * first and then assembles an InputFieldsGroup from field definitions cached in shared
 * preferences, prefilled with the existing hotspot's values in edit mode. Because the activity is
 * passed to the group as its CustomInputFields, the group can call back into getInputField to get
 * an address auto-complete field. The name and type fields from that group later build the
 * pending-item labels. The mode is saved in onSaveInstanceState so the same form comes back after
 * recreation.
 */
package in.lansavik.android.base.hotspots;

import android.os.Bundle;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.activity.VymoBaseAddActivity;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.model.BaseResponse;
import in.lansavik.android.base.model.Hotspot;
import in.lansavik.android.base.model.HotspotInputFields;
import in.lansavik.android.base.util.EventManager.Event;
import in.lansavik.android.base.util.InputFieldType;
import in.lansavik.android.base.util.InputFieldValue;
import in.lansavik.android.base.util.InputFields.AutoCompleteTextInputField;
import in.lansavik.android.base.util.InputFields.CodeNameSpinnerInputField;
import in.lansavik.android.base.util.InputFields.InputField;
import in.lansavik.android.base.util.InputFieldsGroup;
import in.lansavik.android.base.util.InputFieldsGroup.CustomInputFields;
import in.lansavik.android.base.util.Util;

import java.util.ArrayList;
import java.util.List;

public class AddOrUpdateHotspotActivity extends VymoBaseAddActivity<Hotspot, BaseResponse> implements CustomInputFields {

    private HotspotInputFields inputFields;
    private InputFieldsGroup inputFieldsGroup;

    /**
     * Starts in add mode. Only setupViews changes it, and that value is what onSaveInstanceState
     * persists.
     */
    private int actionType = TYPE_ADD;

    private static final int TYPE_ADD = 0;
    private static final int TYPE_EDIT = 1;

    @Override
    protected Hotspot parseInput(String response) {
        return parseHotspot(response);
    }

    @Override
    protected String getScreenName() {
        return isEditMode() ? "Edit Hotspot" : "Add Hotspot";
    }

    protected Hotspot parseHotspot(String response) {
        return JsonMapper.getInstance().fromJson(response, Hotspot.class);
    }

    private boolean isEditMode() {
        return actionType == TYPE_EDIT;
    }

    @Override
    protected void setupViews(Bundle savedInstanceState) {
        // Field definitions are read from the shared-preference entry "input_fields". The
        // add-hotspot field list used below comes from this object.
        inputFields = Util.getObjectFromSharedPrefs(getActivity(), "input_fields", HotspotInputFields.class);
        // Saved state is checked before the intent, so a recreated activity keeps its restored
        // mode. If the key is missing, the mode falls back to add.
        if (savedInstanceState != null) {
            actionType = savedInstanceState.getInt("action_type", TYPE_ADD);
        } else if (getIntent() != null && getIntent().hasExtra("input")) {
            actionType = TYPE_EDIT;
        }
        if (isEditMode()) {
            // A title in the strings map overrides the bundled resource title, but only when the
            // map exists and has the key. The same rule chooses the add title below.
            if (getStrings() != null && getStrings().containsKey("update_hotspot")) {
                setTitle(getStrings().get("update_hotspot"));
            } else {
                setTitle(StringIds.title_activity_update_hotspot);
            }
        } else {
            if (getStrings() != null && getStrings().containsKey("add_hotspot")) {
                setTitle(getStrings().get("add_hotspot"));
            } else {
                setTitle(StringIds.title_activity_add_hotspot);
            }
        }
        // In add mode the group gets null values, so the form starts empty. In edit mode the
        // current hotspot's inputs prefill the fields.
        final List<InputFieldValue> inputValues = isEditMode() ? getInput().getInputs() : null;
        final List<InputFieldType> inputFieldList = inputFields.getAddHotspotFieldsV2();
        // A null field list is replaced with an empty one, so the group always receives a list.
        inputFieldsGroup = new InputFieldsGroup(this, savedInstanceState, inputValues, inputFieldList == null ? new ArrayList<InputFieldType>() : inputFieldList, this, InputField.EditMode.WRITE);
        addInputField("inputs", inputFieldsGroup);
        // Passes on the model's location whenever an input model exists, regardless of mode.
        if(getInput() != null) {
            setSelectedLocation(getInput().getLocation());
        }
    }

    @Override
    protected String getUrl() {
        // Both modes send to the same "/hotspots?" path on the base URL.
        String url = BasePreferences.getBaseUrl(this);
        if (isEditMode()) {
            return url + "/hotspots?";
        } else {
            return url + "/hotspots?";
        }
    }

    @Override
    protected Class<BaseResponse> getResponseClass() {
        return BaseResponse.class;
    }

    @Override
    protected void onResponseReceived(BaseResponse response) {
        // Do nothing
    }

    @Override
    protected String getEventName() {
        return null;
    }

    @Override
    protected void addEventData(BaseResponse response, Event event) {
        // Not required
    }

    /**
     * Builds the offline pending label as prefix + name value. For example, prefix "Add hotspot: "
     * and name "Main Gate" give "Add hotspot: Main Gate". Either prefix comes from the strings map
     * when it has the key, otherwise from resources.
     */
    @Override
    protected String getPendingType() {
        String prefix;
        if (isEditMode()) {
            if (getStrings() != null && getStrings().containsKey("update_hotspot_offline_prefix")) {
                prefix = getStrings().get("update_hotspot_offline_prefix");
            } else {
                prefix = getString(StringIds.update_hotspot_offline_prefix);
            }
        } else {
            if (getStrings() != null && getStrings().containsKey("add_hotspot_offline_prefix")) {
                prefix = getStrings().get("add_hotspot_offline_prefix");
            } else {
                prefix = getString(StringIds.add_hotspot_offline_prefix);
            }
        }
        return prefix + inputFieldsGroup.getInputField("name").getValue();
    }

    @Override
    protected String getPendingSubtype() {
        // For a code/name spinner, the subtype is the display name, not the code. Other field
        // kinds use their raw value. The result is null when the form has no "type" field.
        InputField inputField = inputFieldsGroup.getInputField("type");
        if(inputField != null) {
            return inputField instanceof CodeNameSpinnerInputField ? ((CodeNameSpinnerInputField) inputField).getName() : inputField.getValue();
        }
        return null;
    }

    @Override
    public InputField getInputField(InputFieldType inputFieldType, Bundle savedInstanceState, String value) {
        // Only fields of type "address" get a custom widget, and only when an "addresses" list is
        // cached in shared preferences. Every other case returns null.
        if (inputFieldType.getType().equals("address")) {
            String[] addressList = Util.getObjectFromSharedPrefs(this, "addresses",
                    String[].class);
            if (addressList != null) {
                return new AutoCompleteTextInputField(this, savedInstanceState, value, "address",
                        inputFieldType.getHint(), addressList);
            }

        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persisting the mode lets setupViews restore the same add or edit behaviour after
        // recreation.
        outState.putInt("action_type", actionType);
    }
}
