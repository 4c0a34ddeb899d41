/*
 * List of user activities together with filter options. results starts as an empty list, while
 * filterList stays null until it is set.
 */
package in.lansavik.android.base.model;

import java.util.ArrayList;
import java.util.List;

public class UserActivities extends BaseResponse {
    private List<UserActivity> results = new ArrayList<>();
    private List<FilterItem> filterList;

    public List<UserActivity> getResults() {
        return results;
    }

    public List<FilterItem> getFilterList() {
        return filterList;
    }
}
