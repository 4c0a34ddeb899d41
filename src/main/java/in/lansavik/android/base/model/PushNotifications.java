/*
 * A list of push notifications, together with the filter options offered for them, on top of
 * BaseResponse.
 */
package in.lansavik.android.base.model;

import java.util.List;

public class PushNotifications extends BaseResponse {

    private List<PushNotification> results;
    private List<FilterItem> filterList;

    public List<PushNotification> getResults() {
        return results;
    }

    public List<FilterItem> getFilterList() {
        return filterList;
    }
}
