/*
 * Shows alerts as a filterable list and colors each row by whether its scheduled time has already
 * passed. The JsonMapper parses the JSON text into Alerts. handleResponse casts the result back
 * and passes it to showAlerts, which installs a FilterableListAdapter that binds one Alert per
 * row. The class is abstract, so it is only used through a subclass.
 */
package in.lansavik.android.base.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.ColorResources;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.adapter.FilterableListAdapter;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.model.Alert;
import in.lansavik.android.base.model.Alerts;
import in.lansavik.android.base.model.BaseResponse;
import in.lansavik.android.base.util.Util;

public abstract class AlertsFragment<T extends BaseResponse> extends BaseListFragment {

    /**
     * This holds a color resource id, not an ARGB value; it is resolved through
     * getResources().getColor when each row is bound.
     */
    private static final int overdueColor = ColorResources.percentage_0;

    @Override
    protected void handleResponse(BaseResponse response) {
        showAlerts((Alerts) response);
    }

    @Override
    protected BaseResponse parseResponse(String response) {
        return parseAlerts(response);
    }

    @Override
    protected String getTitle() {
        // A title supplied in strings under "alerts_list_fragment" overrides the packaged string
        // resource.
        if (strings != null && strings.containsKey("alerts_list_fragment")) {
            return strings.get("alerts_list_fragment");
        }
        return getResources().getString(StringIds.alerts);
    }

    @Override
    protected int getLayoutId() {
        return LayoutResources.base_list_fragment;
    }

    @Override
    protected void setupView(View view, Bundle savedInstanceState) {
    }

    protected Alerts parseAlerts(String response) {
        return JsonMapper.getInstance().fromJson(response, Alerts.class);
    }

    protected void showAlerts(Alerts alerts) {
        // Null alerts or null results return early and leave the current list untouched.
        if (alerts == null || alerts.getResults() == null) {
            return;
        }
        ListAdapter adapter = new FilterableListAdapter<Alert>(getActivity(), alerts.getResults()) {

            @Override
            protected int getLayoutId() {
                return LayoutResources.alert_row;
            }

            @Override
            protected void bindView(View view, Alert alert) {
                // The color is computed once per row and applied to name, status, time and
                // description, so the whole row shares one color.
                int statusColor = getStatusColor(alert.getScheduledTime());
                TextView header = (TextView) view.findViewById(IdResources.header);
                // A null header hides its view, so the row shows no empty gap.
                if (alert.getHeader() != null) {
                    header.setVisibility(View.VISIBLE);
                    header.setText(alert.getHeader());
                } else {
                    header.setVisibility(View.GONE);
                }

                TextView name = (TextView) view.findViewById(IdResources.name);
                name.setText(alert.getName());
                name.setTextColor(getResources().getColor(statusColor));

                TextView status = (TextView) view.findViewById(IdResources.status);
                status.setText(alert.getStatus());
                status.setTextColor(getResources().getColor(statusColor));

                TextView dateTextView = (TextView) view.findViewById(IdResources.time);
                // The scheduled time is shown in twelve-hour form, the same millisecond value that
                // decides the color.
                dateTextView.setText(Util.timeToTwelveHourString(alert.getScheduledTime()));
                dateTextView.setTextColor(getResources().getColor(statusColor));

                TextView description = (TextView) view.findViewById(IdResources.description);
                description.setText(alert.getDescription());
                description.setTextColor(getResources().getColor(statusColor));

                // Non-managers skip this block, so only managers get the region text set and the
                // view made visible.
                if (BasePreferences.isManager(getActivity())) {
                    TextView region = (TextView) view.findViewById(IdResources.region);
                    region.setText(alert.getRegion().getName());
                    region.setVisibility(View.VISIBLE);
                }
            }

        };
        setListAdapter(adapter);
    }

    // Alerts whose time has already passed get the overdue color
    private int getStatusColor(long scheduledTime) {
        // Example: with scheduledTime 1000 and now 1500, now is later, so the overdue color is
        // chosen. When the two are equal, the row stays black. Both results are resource ids,
        // matching the getColor calls in bindView.
        return System.currentTimeMillis() > scheduledTime ? overdueColor : android.R.color.black;
    }

}
