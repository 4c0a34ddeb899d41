/*
 * One dashboard row with its code, name and bars, and whether it can be drilled into.
 */
package in.lansavik.android.base.model;

import java.util.List;

public class DashboardItem {
    private String code;
    private String name;
    private List<Bar> bars;
    private boolean drilldown;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public List<Bar> getBars() {
        return bars;
    }

    public boolean isDrilldown() {
        return drilldown;
    }
}
