/*
 * Shows one lead's details. createTask builds the request for the lead-details URL, and the parsed
 * Lead is bound into detail rows, an optional collapsible block of additional fields, a meeting
 * header and a list of past updates. Non-empty phone values found while binding are collected into
 * a LeadCallStatus saved to preferences. The start state, "edit" plus an optional suffix from the
 * intent, decides whether editing is offered and is passed on to EditLeadActivity. A broadcast
 * receiver is registered in initFields and unregistered in onDestroy.
 */
package in.lansavik.android.base.lead;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.adapter.FilterableListAdapter;
import in.lansavik.android.base.activity.BaseDetailsActivity;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.model.BaseResponse;
import in.lansavik.android.base.model.Lead;
import in.lansavik.android.base.model.LeadCallStatus;
import in.lansavik.android.base.model.LeadUpdate;
import in.lansavik.android.base.model.Meeting;
import in.lansavik.android.base.model.UpdateLocationRequest;
import in.lansavik.android.base.model.VymoLocation;
import in.lansavik.android.base.network.JsonHttpTask;
import in.lansavik.android.base.util.BaseUrls;
import in.lansavik.android.base.util.InputFieldType;
import in.lansavik.android.base.util.InputFieldValue;

import java.util.List;

public class LeadDetailsActivity extends BaseDetailsActivity {
	private ListView listView;
	private LinearLayout additionalFieldsLayout;
	private TextView toggleText;
	private LeadUpdateReceiver updateReceiver;
	/**
	 * Set by bindLead and read by the edit, state-update and meeting launchers for the lead's
	 * name.
	 */
	private Lead lead;
	private View headerView;
	/**
	 * Either "edit" alone or "edit_" plus the intent's start state, e.g. "new" gives "edit_new";
	 * used as the key into the preference field map.
	 */
	private String startState = "edit";

	@Override
	protected void onResponse(BaseResponse response) {
		bindLead((Lead) response);
	}

	@Override
	protected BaseResponse parseResponse(String response) {
		return parseLead(response);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// The header is inflated without a parent and added as a non-selectable list header;
		// bindLead later looks up the meeting container inside it.
		headerView = getActivity().getLayoutInflater().inflate(LayoutResources.lead_details_header, null);
		listView = (ListView) findViewById(IdResources.updates);
		listView.addHeaderView(headerView, null, false);
	}

	@Override
	protected void initFields(Bundle savedInstanceState) {
		// Managers without edit permission lose the state-update button before any lead is bound.
		if (BasePreferences.isManager(this) && (!BasePreferences.isManagerAllowedEdit(this)))
			findViewById(IdResources.update_state).setVisibility(View.GONE);
			
		if(getIntent()!=null){
			Intent intent = getIntent();
			if(intent.hasExtra("start_state")){
				// Appends with an underscore, so the base "edit" key becomes the state-specific
				// key used by isEditable and EditLeadActivity.
				startState = startState + '_' + intent.getStringExtra("start_state");
			}
		}
		
		updateReceiver = new LeadUpdateReceiver(this);
		// Listens for the "in.lansavik.android.atc" action; the matching unregister is in
		// onDestroy.
		this.registerReceiver(updateReceiver, new IntentFilter("in.lansavik.android.atc"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected String getUrl() {
		return BaseUrls.getUpdateLocationUrl(this);
	}

	@Override
	protected String getLocationRequestBody(VymoLocation location) {
		// The request body is the model's code and the new location serialised to JSON.
		UpdateLocationRequest request = new UpdateLocationRequest(getModelCode(), location);
		return JsonMapper.getInstance().toJson(request);
	}

	@Override
	protected void setLocation(VymoLocation location) {
		((Lead) getModel()).setLocation(location);
	}

	@Override
	protected int getLayoutId() {
		return LayoutResources.lead_details;
	}

	@Override
	protected String getScreenTitle() {
		return "LeadDetailsActivity";
	}

	@Override
	protected String getTitleText() {
		String title = getResources().getString(StringIds.lead_details);
		// A server-supplied "lead_details" string replaces the bundled title when present.
		if(strings !=null && strings.containsKey("lead_details")){
			title = strings.get("lead_details");
		}
		return title;
	}

	@Override
	protected JsonHttpTask<Lead> createTask(String code) {
		return new JsonHttpTask<Lead>(Lead.class,
				this,
				BaseUrls.getLeadDetailsUrl(this, code));
	}

	protected Lead parseLead(String response) {
		return JsonMapper.getInstance().fromJson(response, Lead.class);
	}

	protected void bindLead(Lead lead) {
		// A null response leaves the screen unchanged.
		if (lead == null)
			return;
		this.lead = lead;
		setTitle(lead.getName());
		List<InputFieldValue> inputs = lead.getInputs();
		// The name row is inserted at index 0 so it appears first, and only when lead names are
		// not skipped.
		if(!BasePreferences.isSkipLeadName(this) && inputs != null){
			String name = getResources().getString(StringIds.lead_name);
			inputs.add(0, new InputFieldValue("text", 
					"name", name, lead.getName()));
		}
		
		// The last-state row goes at index 1 and needs at least two inputs. The index check stops
		// a second last_update_type row there. The label comes from the first update; a lead
		// without updates gets no such row.
		if (inputs != null && inputs.size() > 1 && !inputs.get(1).getCode().equals("last_update_type")
				&& lead.getUpdates() != null && !lead.getUpdates().isEmpty()) {
			String lastStateLabel = getResources().getString(StringIds.last_updated_state);
			String lastStateName = lead.getUpdates().get(0).getName();
			inputs.add(1, new InputFieldValue("text",
					"last_update_type", lastStateLabel, lastStateName));
		}

		// Collects every non-empty phone value from both main and additional inputs for this
		// lead's code.
		LeadCallStatus leadCallStatus = new LeadCallStatus(lead.getCode());
		if (inputs != null && inputs.size() > 0) {
			for (InputFieldValue input : inputs) {
				addDetailRow(input.getCode(), input.getName(), input.getValue(), input.getType());
				// A phone input with a null or empty value is shown as a row but adds no number.
				boolean phone = "phone".equals(input.getType()) && input.getValue() != null && input.getValue().length() > 0;
				if(phone) {
					leadCallStatus.addNumber(input.getValue());
				}
			}
		}

		List<InputFieldValue> additionalInputs = lead.getAdditionalInputs();
		if(additionalInputs!=null && additionalInputs.size()>0){
			// Additional fields go into a separate wrapper appended to the content layout.
			// toggleAdditionalFields relies on the two fields set here, which are only assigned
			// when additional inputs exist.
			LinearLayout additionalFieldsWrapper = (LinearLayout) getActivity().getLayoutInflater().inflate(LayoutResources.lead_additional_fields, null);
			additionalFieldsLayout = (LinearLayout)additionalFieldsWrapper.findViewById(IdResources.additional_text_fields);
			toggleText = (TextView)additionalFieldsWrapper.findViewById(IdResources.toggle_text);
			for(InputFieldValue input:additionalInputs){
				addDetailRow(additionalFieldsLayout, input.getCode(), input.getName(), input.getValue(), input.getType());
				boolean phone = "phone".equals(input.getType()) && input.getValue() != null && input.getValue().length() > 0;
				if(phone) {
					leadCallStatus.addNumber(input.getValue());
				}
			}
			getContentLayout().addView(additionalFieldsWrapper);
		}

		LinearLayout meetingContainer = (LinearLayout) headerView.findViewById(IdResources.meeting_container);
		Meeting meeting = lead.getMeeting();

		// The meeting header shows only when a meeting exists and the lead can be updated. When
		// the meeting is not editable, its update button is made INVISIBLE, which keeps its space
		// in the layout.
		if (meeting != null && lead.isCanUpdate()) {
			meetingContainer.setVisibility(View.VISIBLE);
			TextView meetingTime = (TextView) meetingContainer.findViewById(IdResources.meeting_time);
			meetingTime.setText(meeting.getDateString());
			if(!BasePreferences.isMeetingEditable(this)){
				meetingContainer.findViewById(IdResources.btn_update_meeting).setVisibility(View.INVISIBLE);
			}

		} else {
			meetingContainer.setVisibility(View.GONE);
		}
		// Saved on every bind, even when no phone numbers were found.
		BasePreferences.setLeadCallStatus(this, leadCallStatus);

		if (listView != null) {
			listView.setAdapter(new FilterableListAdapter<LeadUpdate>(this, lead.getUpdates()) {
				@Override
				protected int getLayoutId() {
					return LayoutResources.lead_update_details;
				}

				@Override
				public boolean isEmpty() {
					return false;
				}

				@Override
				protected void bindView(View view, LeadUpdate item) {
					ViewGroup row = (ViewGroup) view;
					// Rows may be reused, so earlier detail rows are cleared before the date,
					// update type and update inputs are added again.
					row.removeAllViews();
					addDetailRow(row, "", getString(StringIds.date), item.getDate(), "");
					addDetailRow(row, "", getString(StringIds.lms_update_type), item.getName(), "");
					List<InputFieldValue> updateInputs = item.getInputs();
					for (InputFieldValue input : updateInputs) {
						addDetailRow(row, input);
					}
				}
			});
		}
		// INVISIBLE rather than GONE keeps the button's space when the lead cannot be updated.
		if (!lead.isCanUpdate()) {
			findViewById(IdResources.update_state).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected boolean isEditable() {
		// Example: start state "lost" becomes key "edit_lost"; editing is offered only if
		// preferences list fields for that key and the user is not a manager or managers may edit.
		InputFieldType[] types = BasePreferences.getInputFields(this).get(startState);

		boolean editDetails = (types!=null && types.length > 0);

		boolean mgrPermission = !BasePreferences.isManager(this) || BasePreferences.isManagerAllowedEdit(this);
		
		return mgrPermission && editDetails;
	}

	@Override
	protected Intent getEditIntent() {
		Intent intent = new Intent(this, EditLeadActivity.class);
		intent.putExtra("name", lead.getName());
		intent.putExtra("input", JsonMapper.getInstance().toJson(getModel()));
		// EditLeadActivity uses this full "edit_..." key to choose which field set to show.
		intent.putExtra("start_state", startState);
		return intent;
	}

	public void updateState(View view) {
		Intent intent = new Intent(this, UpdateLeadStateActivity.class);
		intent.putExtra("name", lead.getName());
		intent.putExtra("input", JsonMapper.getInstance().toJson(getModel()));
		// The request code lets the base activity recognise the result when the state update
		// finishes.
		startActivityForResult(intent, UPDATE_STATE_REQUEST);
	}

	public void updateMeeting(View view) {
		Intent intent = new Intent(this, UpdateMeetingActivity.class);
		intent.putExtra("input", JsonMapper.getInstance().toJson(getModel()));
		startActivityForResult(intent, UPDATE_MEETING_REQUEST);
	}
	
	public void toggleAdditionalFields(View view){
		View toggle = findViewById(IdResources.toggle);
		// The toggle's selected flag records whether the fields are expanded; it is flipped only
		// after the layout and label change.
		if(toggle.isSelected()){
			additionalFieldsLayout.setVisibility(View.GONE);
			toggleText.setText(StringIds.more_details);
		} else {
			additionalFieldsLayout.setVisibility(View.VISIBLE);
			toggleText.setText(StringIds.less_details);
		}
		toggle.setSelected(!toggle.isSelected());
	}

	@Override
	public void onDestroy() {
		// Unregistered before the base teardown, balancing the register call in initFields.
		unregisterReceiver(updateReceiver);
		super.onDestroy();
	}
}
