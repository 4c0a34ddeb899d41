/*
 * Response with a list of hotspots and the filter groups for them.
 */
package in.lansavik.android.base.model;

import java.util.List;

public class Hotspots extends BaseResponse {

    private List<Hotspot> results;
    private List<FilterItem> filterList;

    public List<Hotspot> getResults() {
        return results;
    }

    public List<FilterItem> getFilterList() {
        return filterList;
    }
}
