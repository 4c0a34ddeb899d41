/*
 * Shows a dashboard of bar charts for a date range, with drill-down into single items. setupView
 * creates the start and end date fields, taking their values from saved state, then arguments, or
 * else the last 28 days; any date change calls refresh. getUrl joins the subclass prefix with
 * start, end and an optional drill-down parameter. showDashboard adds a header with the legend and
 * the overall bars, then one row of charts per item. Clicking a drill-down item starts the
 * subclass's intent with the same keys setupView reads, and onSaveInstanceState writes those keys
 * too. setupView must run before getUrl or onSaveInstanceState, since both read the date fields.
 */
package in.lansavik.android.base.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.adapter.FilterableListAdapter;
import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.model.Bar;
import in.lansavik.android.base.model.BarItem;
import in.lansavik.android.base.model.BaseResponse;
import in.lansavik.android.base.model.Dashboard;
import in.lansavik.android.base.model.DashboardItem;
import in.lansavik.android.base.model.FilterItem;
import in.lansavik.android.base.model.LegendItem;
import in.lansavik.android.base.util.BarChart;
import in.lansavik.android.base.util.InputFields;

import java.util.Calendar;
import java.util.List;

public abstract class BaseDashboardFragment extends BaseListFragment implements InputFields.DateInputField.OnDateChangeListener {

    /**
     * All three stay null on a top-level dashboard and are set only when the fragment is opened or
     * restored with these keys.
     */
    private String itemCode, itemName, drilldownParam;

    /**
     * These are created in setupView; getUrl, onListItemClick and onSaveInstanceState all
     * dereference them.
     */
    private InputFields.DateInputField startField, endField;

    /**
     * The header currently attached is kept so a later addHeader can remove it before adding the
     * new one.
     */
    private View headerView;

    @Override
    protected void handleResponse(BaseResponse response) {
        showDashboard((Dashboard) response);
    }

    @Override
    protected BaseResponse parseResponse(String response) {
        return parseDashboard(response);
    }

    private String buildQueryParam(String key, String value) {
        // Values are joined as they are, with no URL encoding. Example: key "region" and value
        // "R1" give "&region=R1", appended to whatever query getUrlPrefix already holds.
        return "&" + key + "=" + value;
    }

    @Override
    protected String getUrl() {
        String url = getUrlPrefix() + buildQueryParam("start", startField.getYMD());
        url += buildQueryParam("end", endField.getYMD());
        // The drill-down parameter is added only when both its name and the item code are set.
        // Example: "region" and "R1" append "&region=R1".
        return drilldownParam == null || itemCode == null
                ? url
                : url + buildQueryParam(drilldownParam, itemCode);
    }

    @Override
    protected void setupView(View view, Bundle savedInstanceState) {
        final Calendar startTime = Calendar.getInstance();
        final Calendar endTime = Calendar.getInstance();
        // Default range: start 28 days before now, end now.
        startTime.add(Calendar.DAY_OF_MONTH,-28);
        // Saved state takes precedence over arguments. In arguments, the dates are used only when
        // "start" is present, and "end" is read along with it.
        if (savedInstanceState != null) {
            itemCode = savedInstanceState.getString("code");
            itemName = savedInstanceState.getString("name");
            drilldownParam = savedInstanceState.getString("drilldown_param");
            // Saved state always has both keys, because onSaveInstanceState writes them on every
            // save.
            startTime.setTimeInMillis(savedInstanceState.getLong("start"));
            endTime.setTimeInMillis(savedInstanceState.getLong("end"));
        } else if (getArguments() != null) {
            itemCode = getArguments().getString("code");
            itemName = getArguments().getString("name");
            drilldownParam = getArguments().getString("drilldown_param");
            if (getArguments().containsKey("start")) {
                startTime.setTimeInMillis(getArguments().getLong("start"));
                endTime.setTimeInMillis(getArguments().getLong("end"));
            }
        }
        startField = new InputFields.DateInputField(getActivity(), "start", "From: ", true, 0L, 0L, false, savedInstanceState, null);
        startField.setSpinnerTextPrefix("From: ");
        // setMillis right after construction sets the field to the range chosen above.
        startField.setMillis(startTime.getTimeInMillis());
        // Registering this fragment routes date changes to onDateChange, which refetches.
        startField.setListener(this);
        endField = new InputFields.DateInputField(getActivity(), "end", "To: ", true, 0L, 0L, false, savedInstanceState, null);
        endField.setSpinnerTextPrefix("To: ");
        endField.setMillis(endTime.getTimeInMillis());
        endField.setListener(this);
        LinearLayout filters = (LinearLayout) findView(IdResources.pre_filters);
        filters.addView(startField.getView());
        filters.addView(endField.getView());
        // The pre_filters container is made visible only here, once both date views are added.
        filters.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDateChange(long date) {
        // getUrl reads the new range back from both fields, so the date argument is not needed
        // here.
        refresh();
    }

    protected Dashboard parseDashboard(String response) {
        return JsonMapper.getInstance().fromJson(response, Dashboard.class);
    }

    @Override
    protected boolean isFilterable() {
        return true;
    }

    @Override
    protected List<FilterItem> getFilterItems() {
        // The dashboard's filter list is returned directly, with no fallback when it is null.
        return ((Dashboard) getResponse()).getFilterList();
    }

    protected void showDashboard(final Dashboard dashboard) {
        if (dashboard == null || dashboard.getResults() == null) {
            return;
        }

        // addHeader reads getResponse rather than the dashboard argument, so it depends on the
        // stored response being this same dashboard.
        addHeader();
        ListAdapter adapter = new FilterableListAdapter<DashboardItem>(getActivity(), dashboard.getResults()) {
            @Override
            protected int getLayoutId() {
                return LayoutResources.multiple_bar_chart_row;
            }

            @Override
            protected void bindView(View view, DashboardItem item) {
                ((TextView) view.findViewById(IdResources.name)).setText(item.getName());
                LinearLayout chartsLayout = (LinearLayout) view.findViewById(IdResources.charts);
                // Old charts are cleared first so a view bound again does not pile up charts from
                // earlier items.
                chartsLayout.removeAllViews();
                // Each Bar becomes one inflated BarChart, with one segment per BarItem added in
                // order.
                for (Bar bar : item.getBars()) {
                    BarChart barChart = (BarChart) getActivity().getLayoutInflater().inflate(LayoutResources.bar_chart, null, false);
                    for (BarItem barItem : bar.getBarItems()) {
                        barChart.addBar(barItem.getValue(), barItem.getColor(), barItem.getText());
                    }
                    chartsLayout.addView(barChart);
                }
            }
        };
        setListAdapter(adapter);
    }

    protected abstract String getUrlPrefix();

    protected void addHeader() {
        DashboardItem overall = ((Dashboard) getResponse()).getOverall();
        View header = getActivity().getLayoutInflater().inflate(LayoutResources.dashboard_header, null);
        // The legend is built only when it is non-null and non-empty; each item adds a colored
        // swatch followed by its text. Color.parseColor accepts strings such as "#RRGGBB" and
        // throws IllegalArgumentException for ones it cannot read.
        if (((Dashboard) getResponse()).getLegend() != null && ((Dashboard) getResponse()).getLegend().size() > 0) {
            LinearLayout legendLayout = (LinearLayout) header.findViewById(IdResources.legend);
            for (LegendItem legendItem : ((Dashboard) getResponse()).getLegend()) {
                TextView legendBar = (TextView) getActivity().getLayoutInflater().inflate(LayoutResources.legend_bar, legendLayout, false);
                legendBar.setBackgroundColor(Color.parseColor(legendItem.getColor()));
                legendLayout.addView(legendBar);
                TextView legendText = (TextView) getActivity().getLayoutInflater().inflate(LayoutResources.legend_text, legendLayout, false);
                legendText.setText(legendItem.getText());
                legendLayout.addView(legendText);
            }
            legendLayout.setVisibility(View.VISIBLE);
        }
        // The overall name is shown only when the fragment got a name, as a drill-down does;
        // otherwise its view is removed from the layout.
        if (itemName != null) {
            ((TextView) header.findViewById(IdResources.overall_name)).setText(itemName);
        } else {
            header.findViewById(IdResources.overall_name).setVisibility(View.GONE);
        }
        LinearLayout overallLayout = (LinearLayout) header.findViewById(IdResources.overall_charts);
        overallLayout.removeAllViews();
        for (Bar bar : overall.getBars()) {
            BarChart barChart = (BarChart) getActivity().getLayoutInflater().inflate(LayoutResources.bar_chart, null, false);
            for (BarItem barItem : bar.getBarItems()) {
                barChart.addBar(barItem.getValue(), barItem.getColor(), barItem.getText());
            }
            overallLayout.addView(barChart);
        }
        // Replace any header added by an earlier response
        if (headerView != null) {
            getListView().removeHeaderView(headerView);
        }
        headerView = header;
        // The header is added as not selectable, and it shifts every item's list position up by
        // one.
        getListView().addHeaderView(header, null, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Position 0 is the header view
        DashboardItem item = ((Dashboard) getResponse()).getResults().get(position - 1);
        // Only items marked as drill-down open a new screen; other clicks do nothing.
        if (item.isDrilldown()) {
            Intent intent = createDrilldownIntent();
            intent.putExtra("code", item.getCode());
            intent.putExtra("name", item.getName());
            // The drill-down parameter comes from the current response, not from this fragment's
            // own field, so each level uses the parameter the server gave for it.
            intent.putExtra("drilldown_param", ((Dashboard) getResponse()).getDrilldownParam());
            intent.putExtra("start", startField.getMillis());
            intent.putExtra("end", endField.getMillis());
            startActivity(intent);
        }
    }

    protected abstract Intent createDrilldownIntent();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null values are skipped, and setupView reads the missing keys back as null.
        if (itemCode != null) {
            outState.putString("code", itemCode);
        }
        if (itemName != null) {
            outState.putString("name", itemName);
        }
        if (drilldownParam != null) {
            outState.putString("drilldown_param", drilldownParam);
        }
        // Both dates are always saved, so a restore brings back the chosen range instead of the
        // 28-day default.
        outState.putLong("start", startField.getMillis());
        outState.putLong("end", endField.getMillis());
    }

}
