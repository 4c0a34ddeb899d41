/*
 * Response holding activity feed entries together with the filter groups and flat filter list that
 * come with them, plus the shared BaseResponse fields.
 */
package in.lansavik.android.base.model;

import java.util.List;

public class ActivityFeed extends BaseResponse {

    private List<ActivityFeedEntry> entries;
    private List<FilterItem> filterList;
    private List<Filter> filters;

    public List<ActivityFeedEntry> getEntries() {
        return entries;
    }

    public List<FilterItem> getFilterList() {
        return filterList;
    }

    public List<Filter> getFilters() {
        return filters;
    }
}
