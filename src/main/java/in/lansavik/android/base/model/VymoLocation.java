/*
 * Copies a platform Location or a map LatLng into plain fields and turns them back into either
 * form with getLocation and getLatLng. Battery level and a one-line address are set afterwards,
 * and toString prefers the address over coordinates.
 */
package in.lansavik.android.base.model;

import android.location.Address;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * A location as the app stores and sends it: plain fields only, so it survives JSON. The address,
 * when known, is kept as one line of text.
 */
public class VymoLocation {
    private double latitude;
    private double longitude;
    private float accuracy;
    private long time;
    private String provider;
    private float batteryLevel;
    private String address;

    public VymoLocation(Location location) {
        // Battery level and address are not part of a Location, so they start at 0 and null.
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.accuracy = location.getAccuracy();
        this.time = location.getTime();
        this.provider = location.getProvider();
    }

    /**
     * A map point has no fix: the time is now, the provider is "map" and accuracy stays 0.
     */
    public VymoLocation(LatLng latLng) {
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
        this.time = System.currentTimeMillis();
        this.provider = "map";
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * A new Location on each call; battery level and address are not carried into it.
     */
    public Location getLocation() {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Joins the address lines with ", ".
     */
    public void setAddress(Address address) {
        StringBuilder builder = new StringBuilder();
        // getMaxAddressLineIndex returns -1 when there are no lines, so the loop is skipped and
        // the address becomes null.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(address.getAddressLine(i));
        }
        this.address = builder.length() > 0 ? builder.toString() : null;
    }

    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    /**
     * The address when known, otherwise the coordinates.
     */
    @Override
    public String toString() {
        // Example: 12.9715987, 77.5945627 gives "12.97160, 77.59456"; Locale.US keeps the decimal
        // point whatever the device locale.
        return address != null ? address : String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
    }
}
