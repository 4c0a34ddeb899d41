package in.lansavik.android.base.model;

import com.google.android.gms.location.Geofence;

/**
 * A single Geofence object, defined by its center and radius.
 */
public class VymoGeofence {

    // Instance variables
    private final String id;
    private final double latitude;
    private final double longitude;
    private final int radius;
    // 30 days.
    private static final long EXPIRATION_DURATION_IN_MILLIS = 30L * 24 * 60 * 60 * 1000;
    /**
     * Bitwise OR, so the geofence reports both entering and leaving the region.
     */
    private static final int ENTER_OR_EXIT = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;

    /**
     * No range checks: latitude, longitude and radius go to the builder as given.
     */
    public VymoGeofence(String id, double latitude, double longitude, int radius) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    /**
     * Also becomes the geofence request id, so transitions are matched back by this value.
     */
    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Widened to float for setCircularRegion, which takes the radius in meters.
     */
    private int getRadius() {
        return radius;
    }

    /**
     * Converts this instance into a Geofence object.
     *
     * @return A geofence object.
     */
    public Geofence toGeofence() {
        // Build a new Geofence object
        return new Geofence.Builder()
                .setRequestId(getId())
                .setTransitionTypes(ENTER_OR_EXIT)
                .setCircularRegion(getLatitude(), getLongitude(), getRadius())
                .setExpirationDuration(EXPIRATION_DURATION_IN_MILLIS)
                .build();
    }
}
