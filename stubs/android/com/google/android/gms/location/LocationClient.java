// Stand-in for the old Play Services LocationClient, which no registry serves. It runs on the
// machine's android.location.LocationManager: requested updates deliver real fixes (to a
// PendingIntent under KEY_LOCATION_CHANGED, or to a LocationListener), and added geofences are
// checked against each fix; an enter or exit fires the geofence PendingIntent with the transition
// and the triggering request ids, which the static readers below take back out of the intent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationClient {
    public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";
    private static final String EXTRA_TRANSITION = "com.google.android.location.GEOFENCE_TRANSITION";
    private static final String EXTRA_REQUEST_IDS = "com.google.android.location.GEOFENCE_IDS";
    private static final String EXTRA_ERROR = "com.google.android.location.ERROR";
    private static final String TAG = "LocationClient";

    /** Updates and fences outlive a connection: they are tied to their PendingIntent. */
    private static final Map<PendingIntent, android.location.LocationListener> intentUpdates = new HashMap<>();
    private static final Map<LocationListener, android.location.LocationListener> listenerUpdates = new HashMap<>();
    private static final Map<PendingIntent, List<Geofence>> fences = new HashMap<>();
    private static final Map<String, Boolean> inside = new HashMap<>();
    private static android.location.LocationListener fenceWatcher;
    /** The device's location service the requests above are registered with. */
    private static LocationManager registeredWith;

    private final Context context;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private boolean connected;

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    public interface OnRemoveGeofencesResultListener {
        void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
    }

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callbacks = callbacks;
        // Requests and fences live as long as the device's location service: a new one (a new
        // process) starts with none.
        if (locationManager(this.context) != registeredWith) {
            registeredWith = locationManager(this.context);
            intentUpdates.clear();
            listenerUpdates.clear();
            fences.clear();
            inside.clear();
            fenceWatcher = null;
        }
    }

    public void connect() {
        connected = true;
        // Calls onConnected synchronously inside connect; Play Services returns first and reports
        // the connection later.
        callbacks.onConnected(new Bundle());
    }

    public void disconnect() {
        if (connected) {
            connected = false;
            callbacks.onDisconnected();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Neither this nor the other calls here check isConnected; Play Services throws
     * IllegalStateException for them while the client is not connected.
     */
    public Location getLastLocation() {
        LocationManager manager = locationManager(context);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public void requestLocationUpdates(LocationRequest request, final PendingIntent callbackIntent) {
        removeLocationUpdates(callbackIntent);
        android.location.LocationListener listener = new Forwarder() {
            @Override
            public void onLocationChanged(Location location) {
                Intent fix = new Intent().putExtra(KEY_LOCATION_CHANGED, location);
                send(context, callbackIntent, fix);
            }
        };
        intentUpdates.put(callbackIntent, listener);
        // The PendingIntent path ignores the request's numUpdates, so it keeps firing until
        // removed; Play Services stops after that many fixes.
        register(request, listener);
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(listener);
        android.location.LocationListener forwarder = new Forwarder() {
            private int count;

            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
                // Fixes from GPS and network both count, so with setNumUpdates(1) whichever
                // provider answers first ends the request.
                if (++count >= request.getNumUpdates()) {
                    removeLocationUpdates(listener);
                }
            }
        };
        listenerUpdates.put(listener, forwarder);
        register(request, forwarder);
    }

    public void removeLocationUpdates(PendingIntent callbackIntent) {
        android.location.LocationListener listener = intentUpdates.remove(callbackIntent);
        if (listener != null) {
            locationManager(context).removeUpdates(listener);
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener forwarder = listenerUpdates.remove(listener);
        if (forwarder != null) {
            locationManager(context).removeUpdates(forwarder);
        }
    }

    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, OnAddGeofencesResultListener listener) {
        List<Geofence> kept = fences.get(pendingIntent);
        if (kept == null) {
            kept = new ArrayList<>();
            fences.put(pendingIntent, kept);
        }
        String[] ids = new String[geofences.size()];
        for (int i = 0; i < ids.length; i++) {
            Geofence fence = geofences.get(i);
            ids[i] = fence.getRequestId();
            // Replaces an earlier fence of the same id only among this PendingIntent's fences;
            // Play Services replaces it across the whole app.
            for (int j = kept.size() - 1; j >= 0; j--) {
                if (kept.get(j).getRequestId().equals(ids[i])) {
                    kept.remove(j);
                }
            }
            kept.add(fence);
            inside.remove(ids[i]);
        }
        watchFences();
        // Reports status 0 at once; Play Services answers later and can fail, for instance past
        // its limit of 100 fences per app.
        listener.onAddGeofencesResult(0, ids);
    }

    public void removeGeofences(PendingIntent pendingIntent, OnRemoveGeofencesResultListener listener) {
        List<Geofence> removed = fences.remove(pendingIntent);
        if (removed != null) {
            for (Geofence fence : removed) {
                inside.remove(fence.getRequestId());
            }
        }
        watchFences();
        listener.onRemoveGeofencesByPendingIntentResult(0, pendingIntent);
    }

    /** The fences kept for a PendingIntent, as a copy. */
    public static List<Geofence> getGeofences(PendingIntent pendingIntent) {
        // Play Services' LocationClient has no such method; only this stub offers it.
        List<Geofence> kept = fences.get(pendingIntent);
        return kept == null ? new ArrayList<Geofence>() : new ArrayList<>(kept);
    }

    public static boolean hasError(Intent intent) {
        // Nothing in this class puts EXTRA_ERROR, so its own intents always read false; Play
        // Services sends an error intent, for instance when location is switched off.
        return intent.hasExtra(EXTRA_ERROR);
    }

    public static int getErrorCode(Intent intent) {
        return intent.getIntExtra(EXTRA_ERROR, -1);
    }

    public static int getGeofenceTransition(Intent intent) {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public static List<Geofence> getTriggeringGeofences(Intent intent) {
        List<Geofence> triggering = new ArrayList<>();
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) {
                triggering.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return triggering;
    }

    /** Checks every kept fence against a fix and fires its PendingIntent on an enter or exit. */
    private void checkFences(Location location) {
        for (Map.Entry<PendingIntent, List<Geofence>> entry : new HashMap<>(fences).entrySet()) {
            ArrayList<String> entered = new ArrayList<>();
            ArrayList<String> exited = new ArrayList<>();
            for (Geofence geofence : entry.getValue()) {
                // Expiration is never checked, so fences stay until removed, where Play Services
                // drops them once their expiration duration runs out.
                Geofence.Circle fence = (Geofence.Circle) geofence;
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), fence.latitude, fence.longitude, distance);
                boolean isInside = distance[0] <= fence.radius;
                Boolean wasInside = inside.put(fence.requestId, isInside);
                if (isInside && !Boolean.TRUE.equals(wasInside) && (fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                    entered.add(fence.requestId);
                } else if (!isInside && Boolean.TRUE.equals(wasInside) && (fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                    exited.add(fence.requestId);
                }
            }
            fire(entry.getKey(), Geofence.GEOFENCE_TRANSITION_ENTER, entered);
            fire(entry.getKey(), Geofence.GEOFENCE_TRANSITION_EXIT, exited);
        }
    }

    private void fire(PendingIntent pendingIntent, int transition, ArrayList<String> ids) {
        if (!ids.isEmpty()) {
            Intent intent = new Intent().putExtra(EXTRA_TRANSITION, transition).putStringArrayListExtra(EXTRA_REQUEST_IDS, ids);
            send(context, pendingIntent, intent);
        }
    }

    private void watchFences() {
        LocationManager manager = locationManager(context);
        if (fences.isEmpty() && fenceWatcher != null) {
            manager.removeUpdates(fenceWatcher);
            fenceWatcher = null;
        } else if (!fences.isEmpty() && fenceWatcher == null) {
            fenceWatcher = new Forwarder() {
                @Override
                public void onLocationChanged(Location location) {
                    checkFences(location);
                }
            };
            register(LocationRequest.create(), fenceWatcher);
        }
    }

    private void register(LocationRequest request, android.location.LocationListener listener) {
        LocationManager manager = locationManager(context);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // Only the fastest interval and smallest displacement reach LocationManager;
                // priority and interval are ignored. A missing permission is logged, where Play
                // Services throws SecurityException.
                manager.requestLocationUpdates(provider, request.getFastestInterval(), request.getSmallestDisplacement(), listener, Looper.getMainLooper());
            } catch (IllegalArgumentException | SecurityException e) {
                Log.e(TAG, "Cannot request updates from " + provider, e);
            }
        }
    }

    private static void send(Context context, PendingIntent pendingIntent, Intent fillIn) {
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "PendingIntent canceled", e);
        }
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private abstract static class Forwarder implements android.location.LocationListener {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
