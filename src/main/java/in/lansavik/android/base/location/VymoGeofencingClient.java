/*
 * Registers and removes geofences with Play services and sends transitions to a service through a
 * PendingIntent. addGeofences and removeGeofences store the wanted action and connect. onConnected
 * then issues the request, and the matching result callback logs it, records an event and
 * disconnects. A remove targets every geofence tied to the PendingIntent, not a list of ids.
 */
package in.lansavik.android.base.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import in.lansavik.android.base.util.EventManager;
import in.lansavik.android.base.util.Util;

import java.util.Arrays;
import java.util.List;

public class VymoGeofencingClient implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
		LocationClient.OnAddGeofencesResultListener, LocationClient.OnRemoveGeofencesResultListener {

	private Context context;
	private LocationClient geofencingClient;
	private Action action;
	/**
	 * Set only for ADD and cleared for REMOVE. onConnected and requestAddGeofences read its size,
	 * so an ADD must store it before connecting.
	 */
	private List<Geofence> geofences;
	private PendingIntent pendingIntent;

	public VymoGeofencingClient(Context context, Class service) {
		this.context = context;
		this.action = Action.NONE;
		geofencingClient = new LocationClient(this.context, this, this);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent for the same
		// service, so a later instance can remove geofences another one added.
		pendingIntent = PendingIntent.getService(this.context, 0, new Intent(context, service), PendingIntent.FLAG_UPDATE_CURRENT);
		geofences = null;
	}

	public void addGeofences(List<Geofence> geofences) {
		// A null or empty list, disabled location settings or missing Play services each end the
		// call with nothing stored and no connection.
		if(geofences == null || geofences.size() == 0) {
			return;
		}
		if(!Util.isLocationSettingsEnabled(context)) {
			return;
		}
		if (!Util.isPlayServicesAvailable(context)) {
			return;
		}
		action = Action.ADD;
		this.geofences = geofences;
		geofencingClient.connect();
	}

	public void removeGeofences() {
		if (!Util.isPlayServicesAvailable(context)) {
			return;
		}
		action = Action.REMOVE;
		geofences = null;
		geofencingClient.connect();
	}

	// Connected to the location client: run the pending action
	@Override
	public void onConnected(Bundle bundle) {
		if (action == Action.ADD) {
			// The event records how many geofences this request carries.
			EventManager.start(context, "geofence_add").addData("total_geofence", geofences.size()).record();
			requestAddGeofences();
		} else if (action == Action.REMOVE) {
			EventManager.start(context, "geofence_remove").record();
			requestRemoveGeofences();
		}
	}

	private void requestAddGeofences() {
		Log.e(VymoGeofencingClient.class.getSimpleName(), "Adding " + geofences.size() + " geofences");
		// Submit the request to the location client; this object receives the result.
		geofencingClient.addGeofences(
				geofences,
				pendingIntent,
				this
		);
	}

	private void requestRemoveGeofences() {
		geofencingClient.removeGeofences(pendingIntent, this);
    }

    @Override
	public void onDisconnected() {}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
        EventManager.start(context, "play_service_connection_failed").addData("context", context.getClass().getSimpleName()).record();
        Util.handlePlayServicesConnectionFailed(context, connectionResult);
    }

	// Result of adding geofences
	@Override
	public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
		// Status 0 counts as success; any other code is recorded with the ids and passed to
		// Util.handleGeofenceConnectionFailed.
		if (statusCode == 0) {
			Log.e(VymoGeofencingClient.class.getSimpleName(), "Successfully added geofences " + Arrays.toString(geofenceRequestIds));
			EventManager.start(context, "geofence_add_success").addData("ids", Arrays.toString(geofenceRequestIds)).record();
		} else {
			Log.e(VymoGeofencingClient.class.getSimpleName(), "Error " + statusCode + " while adding geofences " + Arrays.toString(geofenceRequestIds));
			EventManager.start(context, "geofence_add_failed").addData("status", statusCode).addData("ids", Arrays.toString(geofenceRequestIds)).record();
			Util.handleGeofenceConnectionFailed(context, statusCode);
		}
        // Unlike the continuous client, disconnect waits for this result callback rather than
        // following the request directly.
        geofencingClient.disconnect();
    }

	// Result of removing geofences by their ids
	@Override
	public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds) {
		if (statusCode == 0) {
			Log.e(VymoGeofencingClient.class.getSimpleName(), "Successfully removed geofences " + Arrays.toString(geofenceRequestIds));
		} else {
			Log.e(VymoGeofencingClient.class.getSimpleName(), "Error " + statusCode + " while removing geofences " + Arrays.toString(geofenceRequestIds));
		}
		// Both remove callbacks share recordRemoveResult, so their events have the same names and
		// fields.
		recordRemoveResult(statusCode, Arrays.toString(geofenceRequestIds));
		geofencingClient.disconnect();
	}

	// Result of removing all geofences registered with the pending intent
	@Override
	public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) {
		if (statusCode == 0) {
			Log.e(VymoGeofencingClient.class.getSimpleName(), "Successfully removed all geofences");
		} else {
			Log.e(VymoGeofencingClient.class.getSimpleName(), "Error " + statusCode + " while removing all geofences");
		}
		// The ids field is set to all, since removal by PendingIntent reports no ids.
		recordRemoveResult(statusCode, "all");
		geofencingClient.disconnect();
	}

	private void recordRemoveResult(int statusCode, String ids) {
		// Example: status 0 records geofence_remove_success and any other status records
		// geofence_remove_failed, each with the status and ids.
		String eventName = statusCode == 0 ? "geofence_remove_success" : "geofence_remove_failed";
		EventManager.start(context, eventName).addData("status", statusCode).addData("ids", ids).record();
	}

	/**
	 * With NONE, onConnected issues no request and does not disconnect.
	 */
	public enum Action {
		NONE, ADD, REMOVE
	}
}
