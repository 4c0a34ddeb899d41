/*
 * Moves a lead to a chosen next state. The possible states are built with a placeholder at index
 * 0, either from the lead's own next states or from the state map in preferences. A spinner picks
 * the state, and it is hidden when a "next-state" extra fixes the choice. Below it sits an input
 * group whose fields depend on the selected state, and changing the spinner resets that group.
 * Submission sends the lead code. A response starts the referral service, and an offline entry is
 * labelled with a prefix plus the lead name and the chosen state's name. The selection, next state
 * and state array survive recreation through onSaveInstanceState and setupViews.
 */
package in.lansavik.android.base.lead;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.crashlytics.android.Crashlytics;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.activity.VymoBaseAddActivity;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.model.CodeName;
import in.lansavik.android.base.model.Lead;
import in.lansavik.android.base.util.BaseUrls;
import in.lansavik.android.base.util.EventManager;
import in.lansavik.android.base.util.InputFieldType;
import in.lansavik.android.base.util.InputFields;
import in.lansavik.android.base.util.InputFieldsGroup;
import in.lansavik.android.base.util.MeetingInputField;
import in.lansavik.android.base.util.Util;
import in.lansavik.android.base.util.VymoReferralService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Activity to update the state of a lead
 */
public class UpdateLeadStateActivity extends VymoBaseAddActivity<Lead, Lead> implements InputFieldsGroup.CustomInputFields {
    private final String tag     = getClass().getSimpleName();
    /**
     * Index 0 is the placeholder with an empty code; real states start at 1.
     */
    CodeName[] possibleStates;
    /**
     * Fallback field types per state code, used when the lead carries no update fields for a
     * state.
     */
    private Map<String, InputFieldType[]> stateFieldTypes;
    /**
     * When set, this state is preselected and the spinner is hidden.
     */
    private String nextState;
    private InputFieldsGroup              inputFieldsGroup;
    /**
     * Defaults to 1, the first real state after the placeholder.
     */
    int                                   selectedState = 1;
    /**
     * Set during setup so that the spinner's first selection callback, which fires without any
     * user action, does not reset the inputs.
     */
    boolean                         suppressSelection;


    @Override
    protected Lead parseInput(String s) {
        return parseLead(s);
    }

    @Override
    protected void onResponseReceived(Lead response) {
        onLeadUpdated(response);
    }

    @Override
    protected void addEventData(Lead response, EventManager.Event event) {
        addLeadEventData(response, event);
    }

    @Override
    protected String getScreenName() {
        return "UpdateLeadStateActivity";
    }

    protected Lead parseLead(String s) {
        return JsonMapper.getInstance().fromJson(s, Lead.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPrepareSubmit(Map m) {
        // The code is sent JSON-encoded, so a string code arrives quoted.
        m.put("code", JsonMapper.getInstance().toJson(getInput().getCode()));
    }

    private String getLeadState() {
        return getInput().getState();
    }

    @Override
    protected void setupViews(Bundle savedInstanceState) {
    	suppressSelection = true; // For onItemSelect listener for the first time.
        if (savedInstanceState != null) {
            // Saved values take precedence over the intent extras.
            selectedState = savedInstanceState.getInt("selected_state", 1);
            nextState = savedInstanceState.getString("next-state", null);
        } else if (getIntent() != null && getIntent().hasExtra("next-state")) {
            // Only consumed at creation of the activity, if the activity is restored from saved state (due to configuration
            // changes) then the saved state is used.
            nextState = getIntent().getStringExtra("next-state");
        }
        setTitle(StringIds.update_lead);
        if (getIntent() != null && getIntent().hasExtra("name")) {
            try {
                // Without an action bar the subtitle is skipped; the NullPointerException is
                // logged and setup continues.
                getActionBar().setSubtitle(getIntent().getStringExtra("name"));
            } catch (NullPointerException e) {
                Log.e(tag, "Action bar is not available");
                e.printStackTrace();
            }
        }
        setSubmitText(StringIds.update);
        if (savedInstanceState != null) {
            // The saved array is reused so that the restored selectedState still points at the
            // same entries.
            possibleStates = JsonMapper.getInstance().fromJson(savedInstanceState.getString("possible_states"),
                                              CodeName[].class);
            setupStateSpinner(savedInstanceState);
        } else {
            possibleStates = buildPossibleStates();
            setupStateSpinner(null);
        }
    }

    private void setupStateSpinner(Bundle b) {
        stateFieldTypes = BasePreferences.getInputFields(this);
        // With at most the placeholder there is no real state to pick. No spinner or input group
        // is added, so inputFieldsGroup stays null and getInputField("type") finds nothing.
        if (possibleStates.length <= 1) {
            Log.e(tag, "Invalid state: " + getLeadState());
            return;
        } else {
            if (nextState != null) {
                // A next-state code missing from the list leaves selectedState at its restored or
                // default value.
                for (int i = 0; i < possibleStates.length; i++) {
                    if (possibleStates[i].getCode().equals(nextState)) {
                        selectedState = i;
                        break;
                    }
                }
            }

            // The spinner field starts with the code of the selected entry, for example the first
            // real state when selectedState is 1.
            addInputField("type", new InputFields.CodeNameSpinnerInputField(this,b, possibleStates[selectedState].getCode(),
                                                  "possible_states", possibleStates, true));
            final Spinner spinner = (Spinner) getInputField("type").getView();
            spinner.setSelection(selectedState);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                	if(suppressSelection)
                		suppressSelection = false;
                	else {
	                    String state = possibleStates[position].getCode();
	                    resetInputs(state,b);
	                    selectedState = position;
                	}
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            if (nextState != null) {
                spinner.setSelection(selectedState);
                // With a preset next state the user cannot change the choice, so the spinner is
                // hidden after it is selected.
                spinner.setVisibility(View.GONE);
            } else {
                spinner.setVisibility(View.VISIBLE);
            }
            List offers = null;
            // Offers are passed only for one configured client and a lead in state "customer";
            // they are copied into a new list before use.
            if (BasePreferences.getClient(this).equals("hdfc") && getLeadState().equals("customer")) {
                offers = new ArrayList<>(getInput().getOffers());
            }
            // This activity is passed as CustomInputFields, so address and meeting fields come
            // from getInputField below.
            inputFieldsGroup = new InputFieldsGroup(this, b, offers, getFieldTypes(possibleStates[selectedState].getCode()), this,
                                                    InputFields.InputField.EditMode.WRITE);
            addInputField("inputs", inputFieldsGroup);
        }
    }

    private List<InputFieldType> getFieldTypes(String state) {
        List<InputFieldType> fieldTypes;
        // The lead's own update fields for the state win when non-empty. Otherwise the preference
        // fields apply, and otherwise an empty list. This method never returns null.
        Map<String, List<InputFieldType>> updateInputFieldsMap = getInput().getUpdateInputFields();
        if (updateInputFieldsMap != null && updateInputFieldsMap.containsKey(state)) {
            fieldTypes = updateInputFieldsMap.get(state);
            if (fieldTypes != null && fieldTypes.size() > 0) {
                return fieldTypes;
            }
        }
        InputFieldType[] origInputFieldTypes = stateFieldTypes.get(state);
        if (origInputFieldTypes != null && origInputFieldTypes.length > 0) {
            fieldTypes = Arrays.asList(origInputFieldTypes);
        } else {
            fieldTypes = new ArrayList<>();

        }
        return fieldTypes;
    }

    private void resetInputs(final String state, Bundle bundle) {
        List offers = null;
        // Offers follow the same client and state rule used when the group is first built.
        if (BasePreferences.getClient(this).equals("hdfc") && getLeadState().equals("customer")) {
            offers = new ArrayList<>(getInput().getOffers());
        }
        List<InputFieldType> fieldTypes = getFieldTypes(state);
        // An empty field list resets the group to no fields and no offers.
        if (fieldTypes != null && fieldTypes.size() > 0) {
            inputFieldsGroup.reset(fieldTypes, null, offers);
        } else {
            inputFieldsGroup.reset(new ArrayList<InputFieldType>(), null, null);
        }
    }

    private CodeName[] buildPossibleStates() {
        // The placeholder has an empty code and the hint text, so index 0 never names a real
        // state.
        CodeName firstState = new CodeName("", getString(StringIds.update_lead_hint));
        List<CodeName> possibleStateList = getInput().getNextStates();
        CodeName[] possibleStateArray;
        // The placeholder is inserted into the lead's own next-state list, and that list is then
        // turned into the array.
        if (possibleStateList != null) {
            possibleStateList.add(0, firstState);
            possibleStateArray = possibleStateList.toArray(new CodeName[possibleStateList.size()]);
        } else {
            // Fallback: the state codes allowed from the current state are matched
            // case-insensitively against all known states. With no entry for the current state the
            // array is empty, and setupStateSpinner then adds no fields.
            String[] names = BasePreferences.getPossibleStates(this).get(getLeadState());
            if (names == null) {
                possibleStateArray = new CodeName[0];
            } else {
                CodeName[] allStates = BasePreferences.getStates(this);
                possibleStateArray = new CodeName[names.length + 1];
                possibleStateArray[0] = firstState;
                int n = 1;
                for (String name : names) {
                    for (CodeName state : allStates) {
                        if (state.getCode().equalsIgnoreCase(name)) {
                            possibleStateArray[n] = state;
                            ++n;
                            break;
                        }
                    }
                }
                // Codes that match no state are dropped, so 3 codes with one unknown give length 3.
                possibleStateArray = Arrays.copyOf(possibleStateArray, n);
            }
        }
        return possibleStateArray;
    }

    @Override
    protected String getUrl() {
        return BaseUrls.getUpdateLeadUrl(this);
    }

    @Override
    protected Class<Lead> getResponseClass() {
        return Lead.class;
    }

    protected void onLeadUpdated(Lead lead) {
        // Every successful update response starts the referral service.
        startService(new Intent(this, VymoReferralService.class));
    }

    @Override
    protected String getPendingType() {
        String prefix;
        // A server-supplied prefix overrides the string resource; the lead name is appended in
        // both cases.
        if (getStrings() != null && getStrings().containsKey("update_lead_offline_prefix")) {
            prefix = getStrings().get("update_lead_offline_prefix");
        } else {
            prefix = getString(StringIds.update_lead_offline_prefix);
        }
        return prefix + getInput().getName();
    }

    @Override
    protected String getPendingSubtype() {
        String stateName;
        try {
            // When setup added no spinner, the lookup fails with a NullPointerException; that is
            // logged and the subtype falls back to an empty string.
            stateName = ((InputFields.CodeNameSpinnerInputField) getInputField("type")).getName();
        } catch (NullPointerException e) {
            Lead lead = getInput();
            Crashlytics.logException(new Exception("NPE while reading offline description of " + lead.getName()
                                                           + " which is at " + lead.getState()));
            stateName = "";
        }
        return stateName;
    }

    @Override
    protected String getEventName() {
        return "lead_updated";
    }

    protected void addLeadEventData(Lead lead, EventManager.Event event) {
        // The code comes from the input lead rather than the response, and the update type is the
        // selected state's name.
        event.addData("code", getInput().getCode());
        event.addData("update_type", getPendingSubtype());
    }

    @Override
    public InputFields.InputField getInputField(InputFieldType inputFieldType, Bundle savedState, String value) {
        // An address field gets autocomplete only when addresses are cached. A meeting field is
        // built from its own type settings. Any other type, or an address with nothing cached,
        // returns null.
        if (inputFieldType.getType().equals("address")) {
            String[] addresses = Util.getObjectFromSharedPrefs(this, "addresses", String[].class);
            if (addresses != null) {
                return new InputFields.AutoCompleteTextInputField(this, savedState, value,
                                                "address", inputFieldType.getHint(), addresses);
            }
        } else if (inputFieldType.getType().equals("meeting")) {
            return new MeetingInputField(this, inputFieldType.getCode(), inputFieldType.getHint(),
                                         value, inputFieldType.getCodeNameSpinnerOptions(),
                                         inputFieldType.getMinDate(), inputFieldType.getMaxDate(),
                                         inputFieldType.isShowAllMeetings(),
                                         savedState);
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        // Keys must match those read back in setupViews.
        b.putInt("selected_state", selectedState);
        b.putString("next-state", nextState);
        // Stored as JSON because the array of CodeName is restored through the same mapper.
        b.putString("possible_states", JsonMapper.getInstance().toJson(possibleStates));
    }
}
