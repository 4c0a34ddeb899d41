/*
 * Wraps a Play services location client for an activity and passes each new location to the
 * supplied listener. For the latest location it also starts a reverse-geocoding task, and that
 * task's result becomes the stored address. Updates begin only after connect succeeds and
 * onConnected runs. disconnect stops updates, disconnects the client and cancels geocoding in
 * flight. Only one geocoding task is kept at a time, and each new location cancels the previous
 * one.
 */
package in.lansavik.android.base.location;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import in.lansavik.android.base.network.JsonTaskListener;
import in.lansavik.android.base.util.EventManager;
import in.lansavik.android.base.util.Util;

public class LocationProvider implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, JsonTaskListener {

    private Activity activity;
    private LocationClient locationClient;
    private LocationRequest locationRequest;
    private LocationListener callback;
    private Location lastLocation;
    private Address lastAddress;
    private ReverseGeocodeTask geocodeTask;

    public LocationProvider(Activity activity, LocationListener listener) {
        this.activity = activity;
        this.callback = listener;
        // Requests high-accuracy updates every 15000 ms and no faster than every 5000 ms. It stops
        // after 3 updates and reports only moves of at least 10 metres.
        locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(15000L).setFastestInterval(5000L).setNumUpdates(3).setSmallestDisplacement(10);
        locationClient = new LocationClient(this.activity, this, this);
    }

    public Address getAddress() {
        return lastAddress;
    }

    /**
     * Does nothing when location settings are off or Play services are unavailable, so no
     * callbacks will follow.
     */
    public void connect() {
        if (Util.isLocationSettingsEnabled(activity)) {
            if (Util.isPlayServicesAvailable(activity)) {
                locationClient.connect();
            }
        }
    }

    public void disconnect() {
        // Updates are removed only while the client is connected; the disconnect call and
        // geocoding cancellation run either way.
        if (locationClient.isConnected()) {
            locationClient.removeLocationUpdates(this);
        }
        locationClient.disconnect();
        cancelGeocoding();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The last known location is passed on at once, before the first requested update; when it
        // is null the listener hears nothing yet and no geocoding starts.
        lastLocation = locationClient.getLastLocation();
        locationClient.requestLocationUpdates(locationRequest, this);
        if (callback != null) {
            if (lastLocation != null) {
                callback.onLocationChanged(lastLocation);
            }
        }
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        EventManager.start(activity, "play_service_connection_failed").addData("context", activity.getClass().getSimpleName()).record();
        Util.handlePlayServicesConnectionFailed(activity, connectionResult);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            lastLocation = location;
        }
        // A null location keeps the previous one and skips the listener, but geocoding still
        // restarts for the previous location.
        if (callback != null) {
            if (location != null) {
                callback.onLocationChanged(lastLocation);
            }
        }
        requestAddress();
    }

    private void requestAddress() {
        cancelGeocoding();
        if (lastLocation != null) {
            geocodeTask = new ReverseGeocodeTask(this, lastLocation);
            geocodeTask.execute();
        }
    }

    private void cancelGeocoding() {
        // The listener is detached before cancelling so that a late result cannot overwrite the
        // address.
        if (geocodeTask != null) {
            geocodeTask.setListener(null);
            geocodeTask.cancel(true);
        }
    }

    @Override
    public Context getActivity() {
        return getHostActivity();
    }

    public Activity getHostActivity() {
        return activity;
    }

    @Override
    public void onSuccess(Object address) {
        setAddress((Address) address);
    }

    @Override
    public void onFailure(String message) {

    }

    @Override
    public void onTaskEnd() {
        geocodeTask = null;
    }

    public void setAddress(Address address) {
        this.lastAddress = address;
    }
}
