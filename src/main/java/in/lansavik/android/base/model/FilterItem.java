/*
 * Groups a list of filters under a param string, with both values fixed by the constructor.
 */
package in.lansavik.android.base.model;

import java.util.List;

public class FilterItem {

    private String param;
    private List<Filter> filters;

    public FilterItem(String param, List<Filter> filters) {
        this.param = param;
        this.filters = filters;
    }

    public String getParam() {
        return param;
    }

    public List<Filter> getFilters() {
        return filters;
    }
}
