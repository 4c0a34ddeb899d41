/*
 * Starts and stops Play services location updates that are delivered to a service through a
 * PendingIntent. Each instance records the wanted action and connects its LocationClient.
 * onConnected then requests or removes updates and disconnects, so each instance serves one
 * action. The static helpers build short-lived instances. refreshTracking picks the interval and
 * notification from preferences. scheduleTracking chooses between the alarm-driven
 * LocationTriggerService and direct updates. stopTracking removes updates and stops the trigger
 * service.
 */
package in.lansavik.android.base.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.util.EventManager;
import in.lansavik.android.base.util.Util;

public class VymoContinuousLocationClient implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

    private Context context;
    private LocationClient locationClient;
    private Action action;
    private PendingIntent pendingIntent;
    private LocationRequest locationRequest;
    /**
     * Milliseconds between fixes, used as both the normal and the fastest interval, so updates
     * come no faster than this.
     */
    private long interval;

    public VymoContinuousLocationClient(Context context, long interval, Class service) {
        this.context = context;
        this.action = Action.NONE;
        this.interval = interval;
        locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(this.interval).setFastestInterval(this.interval);
        this.locationClient = new LocationClient(this.context, this, this);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent for the same
        // service. This is why a new instance in stopTracking can remove updates an earlier
        // instance requested.
        this.pendingIntent = PendingIntent.getService(this.context, 0, new Intent(context, service), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Nothing is scheduled for a zero or negative interval.
     */
    private static void scheduleTracking(Context context, Class serviceClass, long updateInterval) {
        if(updateInterval > 0) {
            if(BasePreferences.isLocationSettingsType(context)) {
                Log.e(VymoContinuousLocationClient.class.getSimpleName(), "Starting continuous location alarm service::"+updateInterval);
                Util.startLocationTriggerService(context, LocationTriggerService.class, updateInterval);
            } else {
                Log.e(VymoContinuousLocationClient.class.getSimpleName(), "Starting continuous location old implementation::"+updateInterval);
                VymoContinuousLocationClient locationClient = new VymoContinuousLocationClient(context, updateInterval, serviceClass);
                locationClient.startLocationUpdates();
            }
        }
    }

    public static void refreshTracking(Context context, Class serviceClass) {
        long updateInterval;
        // High-frequency mode uses the high interval and shows the route mapping notification;
        // otherwise the normal interval is used and that notification is removed.
        if(BasePreferences.isLocationIntervalType(context)) {
            updateInterval = BasePreferences.getLocationHighUpdateInterval(context);
            Util.showNotification(context, Util.ROUTE_MAPPING_NOTIFICATION_ID, BasePreferences.getHighFrequencyLocationPollingNotificationTitle(context), BasePreferences.getHighFrequencyLocationPollingNotificationMessage(context), false, true, true);
        } else {
            updateInterval = BasePreferences.getLocationUpdateInterval(context);
            Util.stopNotification(context, Util.ROUTE_MAPPING_NOTIFICATION_ID);
        }
        // A non-positive interval only clears the notification and leaves any running updates as
        // they are.
        if (updateInterval <= 0) {
            Util.stopNotification(context, Util.ROUTE_MAPPING_NOTIFICATION_ID);
        } else {
            scheduleTracking(context, serviceClass, updateInterval);
        }
    }

    public void startLocationUpdates() {
        if (!Util.isPlayServicesAvailable(context)) {
            return;
        }
        Util.isLocationSettingsEnabled(context);

        // The action must be set before connect, because onConnected reads it once the client
        // connects.
        action = Action.START;
        locationClient.connect();
    }

    public static void stopTracking(Context context, Class serviceClass) {
        Log.e(VymoContinuousLocationClient.class.getSimpleName(), "Stopping continuous location updates");
        // Interval 0 is fine here because a STOP never uses the request; only the PendingIntent
        // matters.
        VymoContinuousLocationClient locationClient = new VymoContinuousLocationClient(context, 0, serviceClass);
        locationClient.stopLocationUpdates();
        /*task trigger process*/
        Util.stopLocationTriggerService(context, LocationTriggerService.class);
    }

    private void stopLocationUpdates() {
        if (!Util.isPlayServicesAvailable(context)) {
            return;
        }
        Log.e(VymoContinuousLocationClient.class.getSimpleName(), "Stopping continuous location service.");
        action = Action.STOP;
        locationClient.connect();
    }

    // Connected to the location client: run the pending action, then disconnect
    @Override
    public void onConnected(Bundle bundle) {
        if (action == Action.START) {
            locationClient.requestLocationUpdates(locationRequest, pendingIntent);
        } else if (action == Action.STOP) {
            locationClient.removeLocationUpdates(pendingIntent);
        }
        // Disconnecting right after the call means a later start or stop on this instance has to
        // connect again.
        locationClient.disconnect();
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection is recorded with the context's class name and passed to Util for
        // handling.
        EventManager.start(context, "play_service_connection_failed").addData("context", context.getClass().getSimpleName()).record();
        Util.handlePlayServicesConnectionFailed(context, connectionResult);
    }

    /**
     * NONE leaves onConnected with nothing to request, so it only disconnects.
     */
    public enum Action {
        NONE, START, STOP
    }
}
