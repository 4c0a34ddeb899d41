/*
 * Configures the shared dashboard fragment: its page name, a title from the string resources,
 * drilldowns that open DashboardActivity, the dashboard URL prefix, and parsing of responses into
 * Dashboard.
 */
package in.lansavik.android.base.lead;

import android.content.Intent;

import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.fragment.BaseDashboardFragment;
import in.lansavik.android.base.model.Dashboard;
import in.lansavik.android.base.util.BaseUrls;

public class DashboardFragment extends BaseDashboardFragment {
    @Override
    protected String getPageName() {
        return "DashboardFragment";
    }

    @Override
    protected String getTitle() {
        return getString(StringIds.dashboards);
    }

    @Override
    protected Intent createDrilldownIntent() {
        return new Intent(getActivity(), DashboardActivity.class);
    }

    @Override
    protected String getUrlPrefix() {
        return BaseUrls.getDashboardUrl(getActivity());
    }

    @Override
    protected Class<Dashboard> getModelClass() {
        return Dashboard.class;
    }
}
