/*
 * Shows an activity feed as a refreshable, filterable list. The JsonMapper parses the fetched JSON
 * text into an ActivityFeed. handleResponse casts the response back and passes it to showFeed,
 * which installs a FilterableListAdapter whose bindView fills one row per entry. Tapping an entry
 * of type "lead_status" opens LeadDetailsActivity with the lead's code and the fragment's strings
 * map. Filter choices come from the stored response: either its own filter list, or one region
 * filter built from its plain filters.
 */
package in.lansavik.android.base.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.adapter.FilterableListAdapter;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.lead.LeadDetailsActivity;
import in.lansavik.android.base.model.ActivityFeed;
import in.lansavik.android.base.model.ActivityFeedEntry;
import in.lansavik.android.base.model.BaseResponse;
import in.lansavik.android.base.model.CodeName;
import in.lansavik.android.base.model.Filter;
import in.lansavik.android.base.model.FilterItem;
import in.lansavik.android.base.util.BaseUrls;
import in.lansavik.android.base.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ActivityFeedFragment extends BaseListFragment implements AdapterView.OnItemSelectedListener {

    @Override
    protected void handleResponse(BaseResponse response) {
        // The cast relies on the response being the ActivityFeed built by parseResponse; any other
        // BaseResponse type would throw ClassCastException here.
        showFeed((ActivityFeed) response);
    }

    @Override
    protected BaseResponse parseResponse(String response) {
        return parseFeed(response);
    }

    @Override
    protected String getPageName() {
        return "ActivityFeedFragment";
    }

    @Override
    protected String getUrl() {
        return BaseUrls.getActivityFeedUrl(getActivity());
    }

    @Override
    protected boolean isRefreshable() {
        return true;
    }

    @Override
    protected Class<ActivityFeed> getModelClass() {
        return ActivityFeed.class;
    }

    protected void showFeed(final ActivityFeed feed) {
        // A null feed or a null entry list returns early, so the adapter already installed stays
        // as it is instead of the list being cleared.
        if (feed == null || feed.getEntries() == null) {
            return;
        }
        ListAdapter adapter = new FilterableListAdapter<ActivityFeedEntry>(getActivity(), feed.getEntries()) {
            @Override
            protected int getLayoutId() {
                return LayoutResources.activity_feed_row;
            }

            @Override
            protected void bindView(View view, ActivityFeedEntry entry) {
                ((TextView) view.findViewById(IdResources.date)).setText(Util.dateToContextualString(entry.getTimestamp()));
                ((TextView) view.findViewById(IdResources.name)).setText(entry.getName());
                TextView description = (TextView) view.findViewById(IdResources.description);
                // Both branches set visibility, so a row's description state never depends on what
                // was bound to that view before.
                if (entry.getDescription() != null) {
                    description.setText(entry.getDescription());
                    description.setVisibility(View.VISIBLE);
                } else {
                    description.setVisibility(View.GONE);
                }
                TextView region = (TextView) view.findViewById(IdResources.region), location = (TextView) view.findViewById(IdResources.location);
                // Both views start hidden and are shown again only in the manager branch. Location
                // is shown only when it is non-null and non-empty, so null or "" keeps it hidden
                // even for managers.
                region.setVisibility(View.GONE);
                location.setVisibility(View.GONE);
                // Region and location are only shown to managers
                if (BasePreferences.isManager(getActivity())) {
                    region.setText(entry.getRegion().getName());
                    region.setVisibility(View.VISIBLE);
                    String locationStr = entry.getLocationString();
                    if (locationStr != null && !locationStr.isEmpty()) {
                        location.setText(locationStr);
                        location.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        // Each new feed replaces the previous adapter, so a refresh rebuilds the whole list.
        setListAdapter(adapter);
    }

    @Override
    protected String getTitle() {
        return getString(StringIds.recent_activity);
    }

    /**
     * Left empty because this fragment adds no views of its own.
     */
    @Override
    protected void setupView(View view, Bundle savedInstanceState) {

    }

    protected ActivityFeed parseFeed(String response) {
        // Parses the whole response body into an ActivityFeed with the shared JsonMapper instance.
        return JsonMapper.getInstance().fromJson(response, ActivityFeed.class);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The click position is used as an index into the shown (filtered) entries.
        ActivityFeedEntry entry = (ActivityFeedEntry) getListAdapter().getItem(position);
        // Only "lead_status" entries react to a click; a click on any other type does nothing.
        if (entry.getType().equals("lead_status")) {
            Intent intent = new Intent(getActivity(), LeadDetailsActivity.class);
            // The entry's details field holds JSON for a CodeName, and only its code is passed on,
            // under the "code" extra.
            intent.putExtra("code", JsonMapper.getInstance().fromJson(entry.getDetails(), CodeName.class).getCode());
            // The strings map is serialized to JSON so it can travel as a single string extra.
            intent.putExtra("strings", JsonMapper.getInstance().toJson(strings));
            startActivity(intent);
        }
    }

    @Override
    protected boolean isFilterable() {
        return true;
    }

    @Override
    protected List<FilterItem> getFilterItems() {
        List<FilterItem> filterList;
        // getResponse returns the stored response, which is treated here as the ActivityFeed
        // handled last.
        if (((ActivityFeed) getResponse()).getFilterList() != null) {
            filterList = ((ActivityFeed) getResponse()).getFilterList();
        } else {
            // Fall back to a single region filter built from the plain filter list
            List<Filter> filters = ((ActivityFeed) getResponse()).getFilters();
            // The capacity is 1 because exactly one FilterItem is added.
            filterList = new ArrayList<FilterItem>(1);
            filterList.add(new FilterItem("region", filters));
        }
        return filterList;
    }
}
