/*
 * Collects a new lead through a form made of an optional standalone name field and a group of
 * configured inputs chosen by start state. It then gives the base add screen the add-lead URL, the
 * Lead response class and the "lead_added" event name. The start state comes from saved state
 * first, then from the launching intent. It selects the field set and is sent JSON-encoded as an
 * extra on submit. The offline pending label is a prefix, taken from server strings when present,
 * joined to the entered name. Meeting and referral inputs are built here when the input group asks
 * for them.
 */
package in.lansavik.android.base.lead;

import android.os.Bundle;
import android.text.InputType;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.activity.VymoBaseAddActivity;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.model.BaseResponse;
import in.lansavik.android.base.model.Lead;
import in.lansavik.android.base.util.BaseUrls;
import in.lansavik.android.base.util.EventManager.Event;
import in.lansavik.android.base.util.InputFieldType;
import in.lansavik.android.base.util.InputFields.InputField;
import in.lansavik.android.base.util.InputFields.InputField.EditMode;
import in.lansavik.android.base.util.InputFields.TextInputField;
import in.lansavik.android.base.util.InputFieldsGroup;
import in.lansavik.android.base.util.InputFieldsGroup.CustomInputFields;
import in.lansavik.android.base.util.MeetingInputField;
import in.lansavik.android.base.util.ReferralInputField;

import java.util.Arrays;
import java.util.Map;

public class AddLeadActivity extends VymoBaseAddActivity implements CustomInputFields {
	/**
	 * Field types keyed by state name, read from preferences in setupViews; the "new" entry is
	 * used when no start state is given.
	 */
	private Map<String, InputFieldType[]> inputTypesByState;
	private InputFieldType[] inputTypes;
	private InputFieldsGroup inputsGroup;
	/**
	 * Stays null unless saved state or the intent supplies "start_state"; null selects the "new"
	 * field set and adds no extra on submit.
	 */
	private String startState;
	private final String simpleName = this.getClass().getSimpleName();

	@Override
	protected Object parseInput(String str) {
		return parseLead(str);
	}

	@Override
	protected void addEventData(BaseResponse response, Event event) {
		addCodeToEvent((Lead) response, event);
	}

	@Override
	protected void setupViews(Bundle savedInstanceState) {
		// Server-supplied strings override the bundled title resource, but only when they contain
		// the "add_lead" key.
		if(getStrings()!=null && getStrings().containsKey("add_lead")){
			setTitle((CharSequence)getStrings().get("add_lead"));
		} else {
			setTitle(StringIds.add_lead);
		}

		// Saved state is checked before the intent extra, so the value restored after recreation
		// takes precedence.
		if(savedInstanceState!=null && savedInstanceState.containsKey("start_state")) {
			startState = savedInstanceState.getString("start_state");
		} else if(getIntent()!=null && getIntent().hasExtra("start_state")){
			startState = getIntent().getStringExtra("start_state");
		}
		// When lead names are skipped, no separate name field is added here. getPendingType then
		// reads "name" from the configured input group instead.
		if(!BasePreferences.isSkipLeadName(this)){
		addInputField("name", new TextInputField(this, savedInstanceState, null, "name", StringIds.lead_name,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 0, 0, 1, true, null, null));
		}

		inputTypesByState = BasePreferences.getInputFields(this);
		if(startState == null){
			// The preference map must hold an entry for the chosen state, because the array is
			// passed straight to Arrays.asList below.
			inputTypes = inputTypesByState.get("new");
		} else {
			inputTypes = inputTypesByState.get(startState);
		}
		
		// Passing this as the CustomInputFields source lets the group call getInputField below for
		// meeting and referral types; savedInstanceState lets it restore entered values.
		inputsGroup = new InputFieldsGroup(this, savedInstanceState, null, Arrays.asList(inputTypes), this, EditMode.WRITE);
		addInputField("inputs", inputsGroup);
	}

	@Override
	protected String getUrl() {
		return BaseUrls.getAddLeadUrl(this);
	}

	@Override
	protected Class<Lead> getResponseClass() {
		return Lead.class;
	}

	@Override
	protected String getPendingType() {
		String offlineLeadPrefix = null;
		if(getStrings()!=null && getStrings().containsKey("add_lead_offline_prefix")){
			offlineLeadPrefix = (String) getStrings().get("add_lead_offline_prefix");
		} else {
			offlineLeadPrefix = getString(StringIds.add_lead_offline_prefix);
		}
		// Either way the label is prefix plus entered value, e.g. prefix "Offline: " and name
		// "Lead A" give "Offline: Lead A".
		if(!BasePreferences.isSkipLeadName(this))
			return offlineLeadPrefix + getInputField("name").getValue();
		else
			return offlineLeadPrefix + inputsGroup.getInputField("name").getValue();
	}

	@Override
	protected String getPendingSubtype() {
		return null;
	}

	@Override
	protected String getEventName() {
		return "lead_added";
	}

	/**
	 * The code comes from the Lead parsed from the server response and is attached to the event
	 * under "code".
	 */
	protected void addCodeToEvent(Lead lead, Event event) {
		event.addData("code", lead.getCode());
	}

	@Override
	public InputField getInputField(InputFieldType type, Bundle savedInstanceState, String value){
		// Matches the exact type strings "meeting" and "referral"; any other type returns null.
		if(type.getType().equals("meeting")){
			return new MeetingInputField(this, type.getCode(), type.getHint(),
					value, type.getCodeNameSpinnerOptions(), type.getMinDate(), type.getMaxDate(),
					type.isShowAllMeetings(), savedInstanceState);
		} else if(type.getType().equals("referral")){
			return new ReferralInputField(this, savedInstanceState, type.getCode(), type.getHint());
		}
		return null;
	}

	@Override
	protected void onPrepareSubmit(Map extras) {
		// The start state is JSON-encoded as a string and only sent when one was chosen, so a form
		// opened in the default "new" state adds nothing here.
		if(startState!=null) {
			extras.put("start_state", JsonMapper.getInstance().encodeString(startState));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected String getScreenName() {
		return "AddLeadActivity";
	}

	/**
	 * Shared JSON mapper turns the raw response text into a Lead; parseInput delegates here.
	 */
	protected Lead parseLead(String response) {
		return JsonMapper.getInstance().fromJson(response, Lead.class);
	}

}
