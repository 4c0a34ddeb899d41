/*
 * One set of lead results, together with the filter options offered for them, on top of
 * BaseResponse.
 */
package in.lansavik.android.base.model;

import java.util.List;

public class Leads extends BaseResponse {
    private List<Lead> results;
    private List<FilterItem> filterList;

    public List<Lead> getResults() {
        return results;
    }

    public List<FilterItem> getFilterList() {
        return filterList;
    }
}
