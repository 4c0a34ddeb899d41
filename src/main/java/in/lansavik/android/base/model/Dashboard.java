/*
 * Dashboard response made of filter groups, a legend, an overall item, per-row results and the
 * drilldown parameter name, each returned as stored.
 */
package in.lansavik.android.base.model;

import java.util.List;

public class Dashboard extends BaseResponse {
    private List<FilterItem> filterList;
    private List<LegendItem> legend;
    private DashboardItem overall;
    private List<DashboardItem> results;
    private String drilldownParam;

    public List<FilterItem> getFilterList() {
        return filterList;
    }

    public List<LegendItem> getLegend() {
        return legend;
    }

    public DashboardItem getOverall() {
        return overall;
    }

    public List<DashboardItem> getResults() {
        return results;
    }

    public String getDrilldownParam() {
        return drilldownParam;
    }
}
