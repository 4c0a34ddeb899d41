/*
 * One geofence event: the hotspot code, the transition type as passed in, and a time in
 * milliseconds. Nothing changes these after construction.
 */
package in.lansavik.android.base.model;

public class GeofenceTransition {
    private String code;
    private int type;
    private long timestamp;

    public GeofenceTransition(String code, int type, long timestamp) {
        this.code = code;
        this.type = type;
        this.timestamp = timestamp;
    }

    public String getCode() {
        return code;
    }

    public int getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
