/*
 * Lists hotspots fetched from "/hotspots" with search, filtering and refresh. showHotspots puts
 * the results behind a filterable adapter whose rows show type, name, description, a "not mapped"
 * flag and, for managers, the owner's region. It then adds any hotspot codes not yet cached to the
 * preference cache, records an event for each and sets up geofences for just those. The title
 * shows the visible count and is kept current through a data-set observer. The add menu item opens
 * AddOrUpdateHotspotActivity, and a row tap opens HotspotDetailsActivity. A RESULT_OK from either
 * one triggers a refresh.
 */
package in.lansavik.android.base.hotspots;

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
import in.lansavik.android.base.model.Hotspot;
import in.lansavik.android.base.model.Hotspots;
import in.lansavik.android.base.util.EventManager;
import in.lansavik.android.base.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HotspotListFragment extends BaseListFragment {

    /**
     * These request codes tell the two child screens apart in onActivityResult, which handles both
     * the same way.
     */
    private static final int REQUEST_CODE_DETAILS = 20140615;
    private static final int REQUEST_CODE_ADD = 20140628;

    @Override
    protected void handleResponse(BaseResponse response) {
        // The cast depends on parseResponse producing a Hotspots instance.
        showHotspots((Hotspots) response);
    }

    @Override
    protected BaseResponse parseResponse(String response) {
        return parseHotspots(response);
    }

    @Override
    protected String getPageName() {
        return "Hotspots";
    }

    @Override
    protected String getTitle() {
        return strings != null && strings.containsKey("hotspots_list_fragment") ? strings.get("hotspots_list_fragment") : getResources().getString(StringIds.hotspots);
    }

    @Override
    protected boolean isSearchable() {
        return true;
    }

    @Override
    protected boolean isRefreshable() {
        return true;
    }

    @Override
    protected void setupView(View view, Bundle savedInstanceState) {
        // The title shows a count of zero until data arrives and showHotspots updates it.
        updateTitle(0);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // used for the add item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(ActionMenuResources.add_hotspot, menu);

        Activity activity = getActivity();
        MenuItem item = menu.findItem(IdResources.add_hotspot);
        if (strings != null && strings.containsKey("add_hotspot")) {
            item.setTitle(strings.get("add_hotspot"));
        }
        // The add item is hidden only for managers who lack add permission. Non-managers always
        // see it.
        if (BasePreferences.isManager(activity) && !BasePreferences.isManagerAllowedAdd(activity)) {
            item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == IdResources.add_hotspot) {
            Intent intent = new Intent(getActivity(), AddOrUpdateHotspotActivity.class);
            // The strings map is passed as JSON so the form can use the same server-supplied
            // labels. It is sent only when present.
            if (strings != null) {
                intent.putExtra("strings", JsonMapper.getInstance().toJson(strings));
            }
            startActivityForResult(intent, REQUEST_CODE_ADD);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected String getUrl() {
        return BasePreferences.getBaseUrl(getActivity()) + "/hotspots?";
    }

    @Override
    protected Class<Hotspots> getModelClass() {
        return Hotspots.class;
    }

    protected Hotspots parseHotspots(String response) {
        return JsonMapper.getInstance().fromJson(response, Hotspots.class);
    }

    protected void showHotspots(Hotspots hotspots) {
        if (hotspots != null && hotspots.getResults() != null) {
            // The adapter wraps the result list. Search narrows it through matches, and the row
            // views come from hotspot_row.
            FilterableListAdapter<Hotspot> adapter = new FilterableListAdapter<Hotspot>(getActivity(), hotspots.getResults()) {
                @Override
                public int getLayoutId() {
                    return LayoutResources.hotspot_row;
                }

                @Override
                protected void bindView(View v, Hotspot hotspot) {
                    TextView type = (TextView) v.findViewById(IdResources.type);
                    type.setText(hotspot.getType());

                    TextView name = (TextView) v.findViewById(IdResources.name);
                    name.setText(hotspot.getName());

                    TextView description = (TextView) v.findViewById(IdResources.description);
                    // An empty or null description is set to "" instead of being skipped, so the
                    // view never keeps text from an earlier binding.
                    if (hotspot.getDescription() != null && !hotspot.getDescription().isEmpty()) {
                        description.setText(hotspot.getDescription());
                    } else {
                        description.setText("");
                    }

                    TextView mapped = (TextView) v.findViewById(IdResources.mapped);
                    // The "not mapped" label appears only for hotspots without a location, and is
                    // removed from layout otherwise.
                    if (hotspot.getLocation() == null) {
                        mapped.setVisibility(View.VISIBLE);
                        mapped.setText(StringIds.not_mapped);
                    } else {
                        mapped.setVisibility(View.GONE);
                    }

                    TextView region = (TextView) v.findViewById(IdResources.region);
                    // Region is hidden by default. It is shown only to managers, and only when the
                    // hotspot has a user.
                    region.setVisibility(View.GONE);
                    if(BasePreferences.isManager(getActivity()) && hotspot.getUser() != null) {
                        region.setText(hotspot.getUser().getRegion());
                        region.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                protected boolean matches(CharSequence constraint, Hotspot item) {
                    // Case-insensitive substring match on the name. For example, "gate" matches
                    // "Main Gate" because both are uppercased first.
                    return item.getName().toUpperCase().contains(constraint.toString().toUpperCase());
                }
            };
            setListAdapter(adapter);

            // Cache Hotspots
            Map<String, Hotspot> cachedHotspots = BasePreferences.getHotspots(getActivity());
            List<Hotspot> newHotspots = new ArrayList<Hotspot>();
            for (Hotspot hotspot : hotspots.getResults()) {
                if (!cachedHotspots.containsKey(hotspot.getCode())) {
                    cachedHotspots.put(hotspot.getCode(), hotspot);
                    newHotspots.add(hotspot);
                    EventManager.start(getActivity(), "hotspot_added")
                            .addData("code", hotspot.getCode())
                            .addData("type", hotspot.getType())
                            .addData("starred", hotspot.isStarred())
                            .record();
                }
            }
            // Preferences are written and geofences set up only when at least one hotspot is new.
            // Geofences are set up only for the new ones.
            if (newHotspots.size() > 0) {
                BasePreferences.setHotspots(getActivity(), cachedHotspots);
                Util.setupGeofences(getActivity(), newHotspots);
            }
            // The observer keeps the title count in step with the adapter whenever its contents
            // change. If the list adapter is missing at that point, it logs and reports to
            // Crashlytics instead.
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
        }
    }

    @Override
    protected boolean isFilterable() {
        return true;
    }

    @Override
    protected List<FilterItem> getFilterItems() {
        // Filter options come from the last response, which is cast to Hotspots.
        return ((Hotspots) getResponse()).getFilterList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_DETAILS:
            case REQUEST_CODE_ADD:
                // The pending badge is redrawn whether or not the child screen succeeded. The list
                // reloads only on RESULT_OK.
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
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position is looked up in the filtered items because those are the rows on screen.
        // Indexing the full list would open the wrong hotspot while a search is active.
        Hotspot hotspot = ((FilterableListAdapter<Hotspot>) getListAdapter()).getFilteredItems().get(position);

        Intent intent = new Intent(getActivity(), HotspotDetailsActivity.class);
        intent.putExtra("code", hotspot.getCode());
        intent.putExtra("strings", JsonMapper.getInstance().toJson(strings));
        startActivityForResult(intent, REQUEST_CODE_DETAILS);
    }

    private void updateTitle(int size) {
        if (strings != null && strings.containsKey("hotspots_list_fragment")) {
            // The "%d" placeholder in the server string is replaced with the count. For example,
            // "Hotspots (%d)" with 5 becomes "Hotspots (5)". The fallback passes the count to a
            // resource format string instead.
            String title = strings.get("hotspots_list_fragment").replace("%d", Integer.toString(size));
            getActivity().setTitle(title);
        } else {
            getActivity().setTitle(getActivity().getResources().getString(StringIds.customers_list_fragment, size));
        }
    }
}
