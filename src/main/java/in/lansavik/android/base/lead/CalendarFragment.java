/*
 * Shows the alerts list, loaded from the alerts URL and refreshable, with filter options taken
 * from the parsed Alerts response. Tapping an alert opens LeadDetailsActivity with that alert's
 * code under request code 20140615. When that activity returns RESULT_OK the list is refreshed.
 * Each shown response that has results is also stored in preferences.
 */
package in.lansavik.android.base.lead;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import in.lansavik.android.base.adapter.FilterableListAdapter;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.fragment.AlertsFragment;
import in.lansavik.android.base.model.Alert;
import in.lansavik.android.base.model.Alerts;
import in.lansavik.android.base.model.FilterItem;
import in.lansavik.android.base.util.BaseUrls;

import java.util.List;

public class CalendarFragment extends AlertsFragment<Alerts> {
    @Override
    protected String getPageName() {
        return "AlertsListFragment";
    }

    @Override
    protected String getUrl() {
        return BaseUrls.getAlertsUrl(getActivity());
    }

    @Override
    protected Class getModelClass() {
        return Alerts.class;
    }

    @Override
    protected boolean isRefreshable() {
        return true;
    }

    @Override
    protected List<FilterItem> getFilterItems() {
        return ((Alerts) getResponse()).getFilterList();
    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        // Position indexes the filtered items, so after a search the tapped row maps to the alert
        // that is actually displayed rather than to the unfiltered list.
        @SuppressWarnings("unchecked")
        FilterableListAdapter<Alert> listAdapter = (FilterableListAdapter<Alert>) getListAdapter();
        Alert alert = listAdapter.getFilteredItems().get(position);
        Intent intent = new Intent(getActivity(), LeadDetailsActivity.class);
        intent.putExtra("code", alert.getCode());
        startActivityForResult(intent, 20140615);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the detail request triggers a reload; other request codes fall through untouched.
        switch (requestCode) {
            case 20140615:
                if (resultCode == Activity.RESULT_OK) {
                    refresh();
                }
                break;
            default:
                break;
        }
        // Super runs for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void showAlerts(Alerts alerts) {
        super.showAlerts(alerts);
        // A null response or one without results leaves the stored alerts as they were.
        if (alerts != null && alerts.getResults() != null) {
            BasePreferences.setAlerts(getActivity(), alerts);
        }
    }
}
