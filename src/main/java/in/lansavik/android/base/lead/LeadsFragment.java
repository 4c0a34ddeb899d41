/*
 * Lists leads, optionally limited to a start state that is sent as a request parameter and passed
 * on to the add and detail screens. Responses are parsed into Leads and shown through a filterable
 * adapter. The activity title carries the visible count, and a data observer keeps it current as
 * filtering changes the list. A non-empty result is cached under cacheKey. A badge counts the
 * files queued in the cache's "pending" directory and opens PendingActivity. Results from the
 * detail and add screens refresh the list on RESULT_OK.
 */
package in.lansavik.android.base.lead;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.ActionMenuResources;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.adapter.FilterableListAdapter;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.fragment.BaseListFragment;
import in.lansavik.android.base.model.BaseResponse;
import in.lansavik.android.base.model.FilterItem;
import in.lansavik.android.base.model.Lead;
import in.lansavik.android.base.model.Leads;
import in.lansavik.android.base.offline.PendingActivity;
import in.lansavik.android.base.util.BaseUrls;
import in.lansavik.android.base.util.InputFieldType;
import in.lansavik.android.base.util.Util;

import java.io.File;
import java.util.List;
import java.util.Map;

public class LeadsFragment extends BaseListFragment implements View.OnClickListener {
    @Override
    protected void handleResponse(BaseResponse response) {
        // The cast relies on parseResponse below always producing Leads.
        showLeads((Leads) response);
    }

    @Override
    protected BaseResponse parseResponse(String leadsString) {
        return parseLeads(leadsString);
    }

    @Override
    protected String getPageName() {
        return "LeadListActivity";
    }

    @Override
    protected String getTitle() {
        // The same "leads_list_fragment" override is used by updateTitle, where "%d" is replaced
        // with the count.
        return strings != null && strings.containsKey("leads_list_fragment") ? strings.get("leads_list_fragment")
                : getResources().getString(StringIds.leads);
    }

    @Override
    protected void setupView(View v, Bundle savedInstanceState) {
        // Server-supplied strings load lazily here, so the title and menu can read them later.
        if (strings == null) {
            strings = BasePreferences.getStrings(getActivity());
        }
        // The title shows a count of 0 until showLeads has a result.
        updateTitle(0);
        setHasOptionsMenu(true);
        showPendingBadge(v);
    }

    private boolean hasAddLeadFields() {
        // The add action needs configured fields. With no start state the "new" entry is used, and
        // a missing map, a missing entry or an empty array all give false.
        boolean hasFields = false;
        Map<String, InputFieldType[]> inputFieldsMap = BasePreferences.getInputFields(getActivity());
        if (inputFieldsMap != null) {
            String key = startState == null ? "new" : startState;
            InputFieldType[] inputFields = inputFieldsMap.get(key);
            hasFields = inputFields != null && inputFields.length > 0;
        }
        return hasFields;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(ActionMenuResources.add_lead, menu);
        Activity activity = getActivity();
        MenuItem item = menu.findItem(IdResources.add_lead);
        if (strings != null && strings.containsKey("add_lead")) {
            item.setTitle(strings.get("add_lead"));
        }
        // The add action is hidden when there are no fields for it, and also for managers whose
        // add permission is off.
        if (!hasAddLeadFields()) {
            item.setVisible(false);
        } else if (BasePreferences.isManager(activity) && !BasePreferences.isManagerAllowedAdd(activity)) {
            item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value;
        if (item.getItemId() == IdResources.add_lead) {
            Intent intent = new Intent(getActivity(), AddLeadActivity.class);
            // The start state and strings travel to AddLeadActivity; its result comes back under
            // 20140623, which onActivityResult handles.
            if (startState != null) {
                intent.putExtra("start_state", startState);
            }
            if (strings != null) {
                intent.putExtra("strings", JsonMapper.getInstance().toJson(strings));
            }
            startActivityForResult(intent, 20140623);
            value = true;
        } else {
            value = super.onOptionsItemSelected(item);
        }
        return value;
    }

    @Override
    protected String getUrl() {
        return BaseUrls.getLeadsUrl(getActivity());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void putRequestParams(Map m) {
        // Without a start state the request carries no extra parameter.
        if (startState != null) {
            m.put("start_state", startState);
        }

    }

    @Override
    protected Class<Leads> getModelClass() {
        return Leads.class;
    }

    protected Leads parseLeads(String s) {
        return JsonMapper.getInstance().fromJson(s, Leads.class);
    }

    protected void showLeads(Leads leads) {
        // Loading is hidden before anything else, so it also ends when the response is empty.
        hideLoading();
        if (leads != null && leads.getResults() != null) {
            final List<Lead> leadList = leads.getResults();
            FilterableListAdapter<Lead> adapter = new FilterableListAdapter<Lead>(getActivity(), leadList) {
                @Override
                public int getLayoutId() {
                    return LayoutResources.lead_row;
                }

                @Override
                protected void bindView(View row, Lead lead) {
                    ((TextView) row.findViewById(IdResources.name)).setText(lead.getName());
                    ((TextView) row.findViewById(IdResources.status)).setText(BasePreferences.getStateName(getActivity(),
                                                                                                           lead.getState()));
                    ((TextView) row.findViewById(IdResources.description)).setText(lead.getDescription());
                    // Rows are recycled, so region visibility is reset here and then shown only
                    // for managers when the lead has a region.
                    TextView region = (TextView) row.findViewById(IdResources.region);
                    region.setVisibility(View.GONE);
                    if (BasePreferences.isManager(getActivity()) && lead.getRegion() != null) {
                        region.setText(lead.getRegion().getName());
                        region.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                protected boolean matches(CharSequence constraint, Lead lead) {
                    // This is a case-insensitive substring match on the name, or on the
                    // description when there is one. For example, the constraint "ram" matches a
                    // lead named "Ramesh".
                    return lead.getName().toUpperCase().contains(constraint.toString().toUpperCase())
                            || (lead.getDescription() != null && lead.getDescription().toUpperCase().contains(constraint.toString().toUpperCase()));
                }
            };
            setListAdapter(adapter);
            // Filtering changes the adapter's count without a reload; this observer keeps the
            // title count in step with the rows shown.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    if (getListAdapter() != null) {
                        updateTitle(getListAdapter().getCount());
                    } else {
                        Log.e("HLF", "List adapter is null while refreshing list from data observers");
                        Crashlytics.logException(new Exception("List adapter is null while refreshing list from data observers"));
                    }
                }
            });
            // Sets the count right away, because the observer only fires on later changes.
            updateTitle(getListAdapter().getCount());
            // An empty result never overwrites a list that is already cached.
            if (cacheKey != null && leadList.size() > 0) {
                cacheLeads(leadList);
            }
        } else {
            // A null response or one without results shows a count of 0.
            updateTitle(0);
        }
    }

    private void updateTitle(final int count) { // sets the title with number of leads
        final String title;

        if (strings != null && strings.containsKey("leads_list_fragment")) {
            // For example, the override "Leads (%d)" with a count of 12 gives "Leads (12)".
            title = strings.get("leads_list_fragment").replace("%d", Integer.toString(count));
        } else {
            title = getActivity().getResources().getString(StringIds.leads_list_fragment, count);
        }
        getActivity().setTitle(title);
    }

    @Override
    protected boolean isRefreshable() {
        return true;
    }

    @Override
    protected List<FilterItem> getFilterItems() {
        return ((Leads) getResponse()).getFilterList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The pending queue may have changed in any child screen, so the badge is recounted for
        // every result.
        showPendingBadge(getView());
        switch (requestCode) {
            // Detail and add results share one handling path; any other request code, such as the
            // pending screen's, goes to super.
            case 20140615:
            case 20140623:
                showPendingBadge(getView());
                if (resultCode == Activity.RESULT_OK) {
                    refresh();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        @SuppressWarnings("unchecked")
        FilterableListAdapter<Lead> listAdapter = (FilterableListAdapter<Lead>) getListAdapter();
        // Indexing the filtered items keeps the tapped row and the opened lead in agreement while
        // a search is active.
        Lead lead = listAdapter.getFilteredItems().get(position);
        Intent intent = new Intent(getActivity(), LeadDetailsActivity.class);
        intent.putExtra("code", lead.getCode());
        intent.putExtra("strings", JsonMapper.getInstance().toJson(strings));
        if (startState != null) {
            intent.putExtra("start_state", startState);
        }
        startActivityForResult(intent, 20140615);
    }

    @Override
    protected void showPendingBadge(View v) {
        View badge = v.findViewById(IdResources.pending);
        // The badge is hidden first, so it stays hidden when the pending directory is missing or
        // empty. With 3 entries it shows, and its text is formatted with 3.
        badge.setVisibility(View.GONE);
        File dir = new File(getActivity().getCacheDir(), "pending");
        if (dir.isDirectory()) {
            int n = dir.list().length;
            if (dir.list().length > 0) {
                badge.setVisibility(View.VISIBLE);
                badge.setOnClickListener(this);
                TextView num_pending = (TextView) v.findViewById(IdResources.num_pending);
                num_pending.setText(getString(StringIds.num_pending, n));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdResources.pending) {
            Intent i = new Intent(getActivity(), PendingActivity.class);
            // The result of this request reaches the default branch of onActivityResult.
            startActivityForResult(i, 2014041512);
        }
    }

    @Override
    protected boolean hasOptionsMenu() {
        return true;
    }

    private void cacheLeads(List<Lead> leads) {
        // Leads are stored in shared preferences under cacheKey, which showLeads checks is set.
        if (leads != null) {
            Util.putObjectToSharedPrefs(getActivity(), leads, cacheKey);
        }
    }
}
