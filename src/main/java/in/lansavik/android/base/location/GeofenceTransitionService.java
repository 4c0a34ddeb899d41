/*
 * Records geofence enter and exit events delivered in an intent and posts them to the server,
 * keeping any that cannot be sent in shared preferences for a later run. Each call to
 * onHandleIntent first loads the pending list. It then appends a transition for each triggering
 * geofence that matches a cached hotspot. When a network is available, it posts every pending
 * transition in list order and rebuilds the list from the ones that failed. If the auth cookie
 * cannot be restored, or the server answers with an error, every geofence is removed through
 * removeAllGeofences. Each run that gets past the auth check saves the resulting list, even when
 * it is empty.
 */
package in.lansavik.android.base.location;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.gson.JsonSyntaxException;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.model.BaseResponse;
import in.lansavik.android.base.model.GeofenceTransition;
import in.lansavik.android.base.model.GeofenceTransitions;
import in.lansavik.android.base.model.Hotspot;
import in.lansavik.android.base.network.NetworkConnectivity;
import in.lansavik.android.base.network.NetworkManager;
import in.lansavik.android.base.util.EventManager;
import in.lansavik.android.base.util.Util;

import java.util.List;
import java.util.Map;

/**
 * As an IntentService, it handles intents one at a time on a worker thread, so the network calls
 * below do not block the main thread.
 */
public class GeofenceTransitionService extends IntentService {

    public GeofenceTransitionService() {
        super("VymoGeofencingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e("VymoGeofencingService", "New geofence transition");
        Context context = getApplicationContext();
        // Without the auth cookie nothing can be posted, so the geofences that trigger this
        // service are removed and the intent is dropped; the stored pending list is neither read
        // nor rewritten.
        if (!NetworkManager.restoreAuthCookie(context)) {
            Log.e("VymoGeofencingService", "No auth token");
            removeAllGeofences();
            return;
        }
        // When nothing is stored, the null result is replaced by an empty list, and this list is
        // the one that gets new transitions and may be saved at the end.
        GeofenceTransitions transitions = Util.getObjectFromSharedPrefs(context, "pending_geofence_transition_updates", GeofenceTransitions.class);
        if (transitions == null) {
            transitions = new GeofenceTransitions();
        }
        // First, get the Location Services client error info, if any
        if (LocationClient.hasError(intent)) {
            // A location client error adds no transitions, but the code below still tries to send
            // whatever was already pending.
            int errorCode = LocationClient.getErrorCode(intent);
            Log.e("VymoGeofencingService", "Location Services error: " + errorCode);
            EventManager.start(this, "geofence_transition_error").addData("error", "Location client error " + errorCode).record();
        } else {
            // Now, get the transition type (enter / exit)
            int transitionType = LocationClient.getGeofenceTransition(intent);
            // Then, get the triggering geofences
            if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER || transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                // Only geofences whose request id is a key of the cached hotspot map become
                // transitions; all of them share this intent's transition type, and each is
                // stamped with the current time as it is added.
                List<Geofence> triggering = LocationClient.getTriggeringGeofences(intent);
                String notificationMessage = "";
                Map<String, Hotspot> cachedHotspots = BasePreferences.getHotspots(context);
                for (Geofence fence : triggering) {
                    if (cachedHotspots.containsKey(fence.getRequestId())) {
                        notificationMessage += cachedHotspots.get(fence.getRequestId()).getName() + " ";
                        GeofenceTransition geofenceTransition = new GeofenceTransition(fence.getRequestId(), transitionType, System.currentTimeMillis());
                        transitions.getTransitions().add(geofenceTransition);
                    } else {
                        // Ids with no cached hotspot are reported as an event and never queued, so
                        // they are never sent.
                        notificationMessage += fence.getRequestId() + " : ";
                        EventManager.start(this, "hotspot_not_available").addData("code", fence.getRequestId()).addData("type", getTransitionName(transitionType)).record();
                    }
                }
            } else {
                // An invalid transition was reported
                Log.e("VymoGeofencingService", "Geofence transition error: " + transitionType);
                // As with a client error, the rest of the method still runs and flushes earlier
                // pending transitions.
                EventManager.start(this, "geofence_transition_error").addData("error", "Invalid transition type " + transitionType).record();
            }
        }
        // Network connectivity
        if (NetworkConnectivity.isNetworkAvailable(context)) {
            // A fresh list collects only the failures, so transitions that post successfully are
            // dropped by not being copied. For example, with three pending and the second getting
            // a null reply, only the second is saved.
            GeofenceTransitions pending = new GeofenceTransitions();
            for (GeofenceTransition transition : transitions.getTransitions()) {
                String transitionUrl = BasePreferences.getBaseUrl(getApplicationContext()) + "/transitions?";
                // The body is the JSON of a single transition, and the URL is rebuilt from the
                // stored base URL on each pass.
                String transitionResponse = NetworkManager.httpPost(getApplicationContext(), transitionUrl, JsonMapper.getInstance().toJson(transition));
                // A null reply is treated as a network failure, and the transition is kept for
                // retry.
                if (transitionResponse == null) {
                    Log.e("VymoGeofencingService", "Network error");
                    pending.getTransitions().add(transition);
                    EventManager.start(this, "geofence_transition_pending").addData("code", transition.getCode()).addData("type", getTransitionName(transition.getType())).addData("transition_timestamp", transition.getTimestamp()).addData("error", "Network error").record();
                } else {
                    BaseResponse transitionData = null;
                    try {
                        transitionData = JsonMapper.getInstance().fromJson(transitionResponse, BaseResponse.class);
                    } catch (JsonSyntaxException e) {
                        Log.e("VymoGeofencingService", "Invalid JSON: " + transitionResponse, e);
                        pending.getTransitions().add(transition);
                        EventManager.start(this, "geofence_transition_pending").addData("code", transition.getCode()).addData("type", getTransitionName(transition.getType())).addData("transition_timestamp", transition.getTimestamp()).addData("error", "Invalid JSON").record();
                        continue;
                    }
                    // An empty reply parses to nothing and waits for the next run like an invalid
                    // one.
                    if (transitionData == null) {
                        pending.getTransitions().add(transition);
                        continue;
                    }
                    // An error in the reply clears the failures gathered so far, removes all
                    // geofences and stops the loop. Transitions not yet tried are not copied
                    // either, so the saved list ends up empty.
                    if (transitionData.getError() != null) {
                        pending.getTransitions().clear();
                        removeAllGeofences();
                        break;
                    }
                    Log.e("VymoGeofencingService", "Posted geofence transition update to the server");
                    EventManager.start(this, "geofence_transition").addData("code", transition.getCode()).addData("type", getTransitionName(transition.getType())).addData("transition_timestamp", transition.getTimestamp()).record();
                }
            }
            // The list is replaced only when a network was available; offline, the loaded list
            // plus any new transitions is saved as it is.
            transitions = pending;
        }
        Log.e("VymoGeofencingService", transitions.getTransitions().size() + " pending geofence transition updates");
        BasePreferences.setPendingGeofenceTransitions(context, transitions);
    }

    private void removeAllGeofences() {
        Log.e("VymoGeofencingService", "Removing all geofences");
        VymoGeofencingClient vymoGeofencingClient = new VymoGeofencingClient(getApplicationContext(), GeofenceTransitionService.class);
        vymoGeofencingClient.removeGeofences();
    }

    /**
     * Maps enter and exit to the labels used in events; any other type gives an empty string.
     */
    private String getTransitionName(int transitionType) {
        String transition = "";
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                transition = "entered";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                transition = "exited";
                break;
        }
        return transition;
    }
}
