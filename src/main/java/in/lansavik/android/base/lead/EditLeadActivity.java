/*
 * Edits an existing lead given as input: it seeds an input group with the lead's inputs and
 * additional inputs and picks field types for the intent's start state. It then submits to the
 * edit-lead URL with the lead code added to the extras. Field types come first from the lead's own
 * per-state definitions, then from preferences, and otherwise are an empty list. The lead name
 * from the intent is shown as the action bar subtitle and ends the offline label. For one client
 * value in the "edit_group" state, the lead's type and village are posted on the default EventBus
 * after the group is added.
 */
package in.lansavik.android.base.lead;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import de.greenrobot.event.EventBus;
import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.activity.VymoBaseAddActivity;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.model.CodeName;
import in.lansavik.android.base.model.Lead;
import in.lansavik.android.base.util.BaseUrls;
import in.lansavik.android.base.util.EventManager.Event;
import in.lansavik.android.base.util.InputFieldType;
import in.lansavik.android.base.util.InputFieldValue;
import in.lansavik.android.base.util.InputFields.InputField.EditMode;
import in.lansavik.android.base.util.InputFieldsGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class EditLeadActivity extends VymoBaseAddActivity<Lead, Lead> {
	private Map<String, InputFieldType[]> typesByState;
	/**
	 * Main inputs followed by additional inputs; the group uses these to prefill the form.
	 */
	private List<InputFieldValue> inputValues;
	private List<InputFieldType> inputTypes;
	private InputFieldsGroup inputsGroup;
	private String startState;
	/**
	 * Read from the intent "name" extra; if the extra is missing it stays null and the offline
	 * label ends in the text "null".
	 */
	private String leadName;
	
	@Override
	protected Lead parseInput(String str) {
		return parseLead(str);
	}

	@Override
	protected void addEventData(Lead response, Event event) {
		addCodeToEvent(response, event);
	}

	@Override
	protected void setupViews(Bundle savedInstanceState) {
		setTitle(StringIds.edit_lead);
		
		if(getIntent()!=null && getIntent().hasExtra("name")){
			leadName = getIntent().getStringExtra("name");
			// getActionBar can return null when the window has no action bar; the exception is
			// caught and logged so the rest of setup still runs.
			try{
				getActionBar().setSubtitle(leadName);
			} catch(NullPointerException npe){
				Log.e("ELA", "Action bar is not available");
				npe.printStackTrace();
			}
		}		
		
		setSubmitText(StringIds.update);
		typesByState = BasePreferences.getInputFields(this);
		// Copied into a new ArrayList so appending the additional inputs does not grow the lead's
		// own inputs list.
		inputValues = new ArrayList<InputFieldValue>(getInput().getInputs());
		inputValues.addAll(getInput().getAdditionalInputs());
		
		if(getIntent()!=null){
			Intent intent = getIntent();
			if(intent.hasExtra("start_state")){
				startState = intent.getStringExtra("start_state");
			}
		}
		
		// resolveInputTypes reads typesByState, so it has to run after the preferences are loaded
		// above.
		inputTypes = resolveInputTypes(startState);
		inputsGroup = new InputFieldsGroup(this, savedInstanceState, inputValues, 
											inputTypes, null, EditMode.WRITE);
		addInputField("inputs", inputsGroup);

		String client = BasePreferences.getClient(this);
		Lead lead = getInput();

		// The literal is compared first so a null client or state simply fails the check.
		if("hdfc".equals(client)){

			if("edit_group".equals(startState)) {
				Map<String, String> inputMap = lead.getInputsMap();

				if (inputMap != null) {
					// Each non-null value is posted as a CodeName keyed by its field code, "type"
					// or "village"; missing values post nothing.
					EventBus bus = EventBus.getDefault();
					String type = inputMap.get("type");
					if (type != null)
						bus.post(new CodeName("type", type));

					String village = inputMap.get("village");
					if (village != null)
						bus.post(new CodeName("village", village));
				}
			}
		}

	}
	
	// Prefers the lead's own field definitions for the state, falling back to the configured ones.
	private List<InputFieldType> resolveInputTypes(String startState){
		// Example: the lead defines {"edit_x": [A, B]} and the state is "edit_x", giving [A, B].
		// An empty or absent entry falls through to preferences, and with no entry there either
		// the result is an empty list.
		Map<String, List<InputFieldType>> inputTypesByState = getInput().getInputFields();
		List<InputFieldType> resolvedTypes = null;
		if(inputTypesByState!=null && inputTypesByState.containsKey(startState)){
			resolvedTypes = inputTypesByState.get(startState);
			if(resolvedTypes != null && resolvedTypes.size()>0){
				return resolvedTypes;
			}
		}
		InputFieldType[] resolvedTypesArray = typesByState.get(startState);
		if(resolvedTypesArray!=null && resolvedTypesArray.length>0)
			resolvedTypes = Arrays.asList(resolvedTypesArray);
		else
			resolvedTypes = new ArrayList<InputFieldType>();
		return resolvedTypes;
	}

	@Override
	protected void onPrepareSubmit(Map extras) {
		// The lead's code is JSON-encoded into the extras so the request names the lead being
		// updated.
		extras.put("code", JsonMapper.getInstance().encodeString(getInput().getCode()));
	}

	@Override
	protected String getScreenName() {
		return "EditLeadActivity";
	}

	protected Lead parseLead(String response) {
		return JsonMapper.getInstance().fromJson(response, Lead.class);
	}

	@Override
	protected String getUrl() {
		return BaseUrls.getEditLeadUrl(this);
	}	

	@Override
	protected Class<Lead> getResponseClass() {
		return Lead.class;
	}

	@Override
	protected String getPendingType() {
		String offlineLeadPrefix = null;
		if(getStrings()!=null && getStrings().containsKey("edit_lead_offline_prefix")){
			offlineLeadPrefix = getStrings().get("edit_lead_offline_prefix");
		}
		else {
			offlineLeadPrefix = getString(StringIds.edit_lead_offline_prefix);
		}
		// Prefix from server strings when present, otherwise the bundled resource, followed by the
		// name from the intent.
		return offlineLeadPrefix + leadName;
	}

	@Override
	protected String getPendingSubtype() {
		return null;
	}

	@Override
	protected String getEventName() {
		return "lead_edited";
	}

	protected void addCodeToEvent(Lead lead, Event event) {
		// Takes the code from the input lead, not from the response argument, so the event carries
		// the edited lead's code.
		event.addData("code", getInput().getCode());
	}
}
