/*
 * Lists the user's activities in a searchable, refreshable list. BaseListFragment drives loading:
 * it takes the URL from getUrl, turns JSON into UserActivities through parseResponse, and hands
 * the result to handleResponse, which builds the adapter. The title shows a row count and is set
 * to zero first, then updated when the adapter is built and on each change it reports. A hint
 * header fills list position 0, so clicked positions are shifted by one. The menu opens the add
 * screen and a row click opens the details screen; when either returns RESULT_OK, the list
 * reloads.
 */
package in.lansavik.android.base.user_activity;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.ColorResources;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.ActionMenuResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.adapter.FilterableListAdapter;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.fragment.BaseListFragment;
import in.lansavik.android.base.model.BaseResponse;
import in.lansavik.android.base.model.FilterItem;
import in.lansavik.android.base.model.UserActivities;
import in.lansavik.android.base.model.UserActivity;
import in.lansavik.android.base.util.Util;

import java.util.List;

public class UserActivitiesFragment extends BaseListFragment {

    @Override
    protected void handleResponse(BaseResponse result) {
        // A null result reaches showActivities, which then changes nothing.
        showActivities((UserActivities) result);
    }

    @Override
    protected BaseResponse parseResponse(String resultJson) {
        return fetchUserActivities(resultJson);
    }

    @Override
    protected String getPageName() {
        return "User Activities";
    }

    @Override
    protected String getTitle() {
        return getString(StringIds.title_activity_user_activities_list);
    }

    @Override
    protected void setupView(View view, Bundle savedInstanceState) {
        // The title shows zero until the first response arrives.
        updateTitle(0);

        TextView headerTextView = new TextView(getActivity());
        headerTextView.setText(StringIds.user_activity_hint);
        headerTextView.setTextColor(getResources().getColor(ColorResources.attention_text));
        headerTextView.setGravity(Gravity.CENTER);
        // The header is added as not selectable, so it cannot be clicked, but it still takes
        // position 0 in the ListView.
        getListView().addHeaderView(headerTextView, null, false);

        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(ActionMenuResources.add_user_activity,menu);
        Activity activity = getActivity();

        MenuItem item = menu.findItem(IdResources.add_user_activity);
        // A label from the strings map replaces the inflated menu title when one is present.
        if (this.strings != null && this.strings.containsKey("add_user_activity")) {
           item.setTitle(this.strings.get("add_user_activity"));
        }
        // Managers see the add item only when they are allowed to add; everyone else always sees
        // it.
        if (BasePreferences.isManager(activity) &&
                !BasePreferences.isManagerAllowedAdd(activity)) {
            item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == IdResources.add_user_activity) {
            Intent addActivityIntent = new Intent(getActivity(), VymoBaseAddUserActivity.class);
            // onActivityResult checks for this request code to trigger a refresh.
            startActivityForResult(addActivityIntent,
                    20140628);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getUrl() {
        return buildUrl();
    }

    @Override
    protected Class<UserActivities> getModelClass() {
        return UserActivities.class;
    }

    protected UserActivities fetchUserActivities(String response) {
        return JsonMapper.getInstance().fromJson(response, UserActivities.class);
    }

    protected void showActivities(UserActivities activities) {
        // A null response or null results leaves the current adapter and title as they are.
        if (activities != null && activities.getResults() != null) {
            FilterableListAdapter<UserActivity> adapter = new FilterableListAdapter<UserActivity>(
                    getActivity(), activities.getResults()) {

                @Override
                protected int getLayoutId() {
                    return LayoutResources.activity_feed_row;
                }

                @Override
                protected void bindView(View view, UserActivity object) {
                    ((TextView) view.findViewById(IdResources.date)).setText(Util
                            .dateToContextualString(object.getTimestamp()));
                    ((TextView) view.findViewById(IdResources.name)).setText(object
                            .getDisplayName());
                    TextView descriptionView = (TextView) view
                            .findViewById(IdResources.description);
                    // Rows with no description hide that view, so no blank line is left.
                    if (object.getDisplayDescription() != null) {
                        descriptionView.setText(object.getDisplayDescription());
                        descriptionView.setVisibility(View.VISIBLE);
                    } else {
                        descriptionView.setVisibility(View.GONE);
                    }
                    TextView regionView = (TextView) view.findViewById(IdResources.region);
                    TextView locationView = (TextView) view.findViewById(IdResources.location);

                    // Region and location start hidden on every bind, so a row shows them only
                    // when the user is a manager and the data is present.
                    regionView.setVisibility(View.GONE);
                    locationView.setVisibility(View.GONE);
                    if (BasePreferences.isManager(getActivity())) {
                        if(object.getUser() != null){
                            regionView.setText(object.getUser().getRegion());
                            regionView.setVisibility(View.VISIBLE);
                        }
                        String locationString = object.getUserLocationString();
                        // An empty location string counts as absent and stays hidden.
                        if (locationString != null && !locationString.isEmpty()) {
                            locationView.setText(locationString);
                            locationView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                protected boolean matches(CharSequence constraint, UserActivity item) {
                    // Case-insensitive substring match on the shown name or description.
                    String text = constraint.toString().toUpperCase();
                    return (item.getDisplayName() != null && item.getDisplayName().toUpperCase().contains(text))
                            || (item.getDisplayDescription() != null && item.getDisplayDescription().toUpperCase().contains(text));
                }
            };
            setListAdapter(adapter);
            // Updates the title with the adapter's current count each time the adapter reports a
            // change.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    updateTitle(getListAdapter().getCount());
                }
            });
            // Sets the title once when the adapter is built, since that call does not fire the
            // observer.
            updateTitle(getListAdapter().getCount());
        }
    }

    /**
     * Clicked positions include the header, so position 3 maps to filtered item 2. Reading from
     * the filtered list keeps that index in line with the rows shown after a search.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position 0 is the hint header view
        UserActivity activity = ((FilterableListAdapter<UserActivity>) getListAdapter())
                .getFilteredItems().get(position - 1);
        // Only the activity code is passed on; the details screen loads the full record itself.
        Intent intent = new Intent(getActivity(),
                VymoBaseUserActivityDetailsActivity.class);
        intent.putExtra("code", activity.getCode());
        startActivityForResult(intent,
                20140615);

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
    protected List<FilterItem> getFilterItems() {
        // Relies on the stored response being a UserActivities object from parseResponse.
        return ((UserActivities) getResponse()).getFilterList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For these three request codes, the keyboard is hidden and the list reloads only if the
        // child screen reported RESULT_OK; other codes go to the base class.
        switch (requestCode) {
            case 20140628:
            case 20140615:
            case 2014041512:
                hideKeyboard(getView());
                if (resultCode == Activity.RESULT_OK) {
                    refresh();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private String buildUrl() {
        return BasePreferences.getBaseUrl(getActivity()) + userActivitiesPath;
    }

    private void updateTitle(int count) {
        // In a template from the strings map, a literal "%d" is replaced: "Activities (%d)" with
        // count 5 gives "Activities (5)". Without a template, the resource string is formatted
        // with the count.
        if (strings != null && strings.containsKey("user_activity_list_fragment")) {
            String title = strings.get("user_activity_list_fragment");
            title = title.replace("%d", Integer.toString(count));
            getActivity().setTitle(title);
        } else {
            getActivity().setTitle(getActivity().getResources().getString(
                    StringIds.user_activity_list_fragment, count));
        }
    }

    private final String userActivitiesPath = "/user_activities?";
}
