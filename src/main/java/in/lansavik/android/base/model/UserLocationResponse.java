/*
 * Response that carries the interval between location updates, on top of BaseResponse.
 */
package in.lansavik.android.base.model;

public class UserLocationResponse extends BaseResponse {
    private long locationUpdateInterval;

    public long getLocationUpdateInterval() {
        return locationUpdateInterval;
    }
}
