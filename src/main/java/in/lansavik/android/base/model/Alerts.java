/*
 * Response with a list of alerts and the filter groups that apply to them.
 */
package in.lansavik.android.base.model;

import java.util.List;

public class Alerts extends BaseResponse {

    private List<Alert> results;
    private List<FilterItem> filterList;

    public List<Alert> getResults() {
        return results;
    }

    public List<FilterItem> getFilterList() {
        return filterList;
    }
}
