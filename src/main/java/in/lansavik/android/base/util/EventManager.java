/*
 * Records analytics events through one lazily created Mixpanel client. Callers build an Event with
 * start(), attach properties through the chained addData overloads, and call record() to stamp and
 * track it. setUser ties later events and people properties to a user code, and sendEventsToServer
 * pushes queued events out with flush(). The Mixpanel token comes from the application's manifest
 * meta-data. When the token is missing, Crashlytics is told and the client is still created with a
 * null token.
 */
package in.lansavik.android.base.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class EventManager {
	// Event names
	public static final String ERROR = "error";
	public static final String TIME_SPENT_ON_ADD_ACTIVITY = "time_spent_add_activity";
	public static final String PENDING_ACTIVITY = "pending_activity";
	public static final String LOGIN = "login";
    public static final String DIRECTIONS = "directions";
	public static final String LOGOUT = "logout";
	public static final String ERROR_LOG = "error_log";
	public static final String ERROR_DIALOG = "error_dialog";
	public static final String ERROR_NETWORK = "error_network";
	public static final String NETWORK_STATUS = "network_status";
    public static final String PHOTO_UPLOAD = "photo_upload";
    public static final String PHOTO_DOWNLOAD = "photo_download";
    /**
     * Meta-data key under which the token is looked up; it is not the token itself.
     */
    private static final String MIXPANEL_API_TOKEN = "in.lansavik.mixpanel.token";
    /**
     * Filled by the first getInstance call and never cleared here, so every later caller shares
     * the same client.
     */
    private static MixpanelAPI mInstance = null;
	public static final String SAVE_OFFLINE_DATA = "save_offline_data";
	public static final String GEOFENCE_ADD = "geofence_add";
	public static final String GEOFENCE_ADD_SUCCESS = "geofence_add_success";
	public static final String GEOFENCE_ADD_FAILED = "geofence_add_failed";
	public static final String GEOFENCE_REMOVE = "geofence_remove";
	public static final String GEOFENCE_REMOVE_SUCCESS = "geofence_remove_success";
	public static final String GEOFENCE_REMOVE_FAILED = "geofence_remove_failed";
	public static final String GEOFENCE_TRANSITION = "geofence_transition";
	public static final String GEOFENCE_TRANSITION_PENDING = "geofence_transition_pending";
	public static final String GEOFENCE_TRANSITION_ERROR = "geofence_transition_error";
	public static final String LOCATION_PICKER_MAP_LOADED = "location_picker_map_loaded";
	public static final String LOCATION_UPDATE = "location_update";
	public static final String ERROR_JSON_HTTP_TASK = "error_json_http_task";
	public static final String LOGIN_ERROR = "login_error";
	public static final String PLAY_SERVICE_UNAVAILABLE = "play_service_unavailable";
	public static final String PLAY_SERVICE_UPDATED = "play_service_updated";
	public static final String PLAY_SERVICE_NOT_UPDATED = "play_service_not_updated";
	public static final String PLAY_SERVICE_ERROR = "play_service_error";
	public static final String PLAY_SERVICE_CONNECTION_FAILED = "play_service_connection_failed";
	public static final String LOCATION_SETTINGS_DISABLED = "location_settings_disabled";
	public static final String PASSWORD_CHANGE = "password_change";

	// Event parameter names
	private static final String TIME_STAMP = "time_stamp";
	private static String TAG = "EventManager";

    // Programmatically retrieve the Token from the manifest
    // application meta tag

    public static String getToken(Context context) {
        return getMixpanelToken(context);
    }

    /**
     * Returns null when the package lookup fails, when there is no meta-data bundle, or when the
     * key is absent. Both caught exceptions are only printed, so callers see null rather than an
     * exception.
     */
    private static String getMixpanelToken(Context context) {
        String mixPanelToken = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                mixPanelToken = ai.metaData.getString(MIXPANEL_API_TOKEN, null);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return mixPanelToken;
    }

    /**
     * Only the first call reads the token and builds the client. It passes the application context
     * rather than the caller's, so the static instance does not hold on to an Activity.
     */
    static MixpanelAPI getInstance(Context context) {
        if (mInstance == null) {
            String token = getMixpanelToken(context);
            if (token == null) {
                Crashlytics.logException(new Throwable("Mixpanel API token is missing"));
            }
            mInstance = MixpanelAPI.getInstance(context.getApplicationContext(),
                    token);
            return mInstance;
        } else {
            return mInstance;
        }
    }

    public static Event start(Context context, String event) {
		return new Event(context, event);
	}

	/**
	 * Identifies the user for the events that follow and keeps the user's details as people
	 * properties.
	 */
	public static void setUser(
			Context context,
			String code,
			String name,
			String role,
			String email,
			String phone,
			String clientCode,
			String clientName) {
		MixpanelAPI mixpanel = getInstance(context);
		if (mixpanel != null) {
			// Identifying both the tracker and its people profile with the same code makes tracked
			// events and the profile properties below refer to one user. The "$"-prefixed keys are
			// Mixpanel's reserved profile properties.
			mixpanel.identify(code);
			mixpanel.getPeople().identify(code);
			mixpanel.getPeople().set("$name", name);
			mixpanel.getPeople().set("$email", email);
			mixpanel.getPeople().set("$phone", phone);
			mixpanel.getPeople().set("role", role);
			mixpanel.getPeople().set("client_code", clientCode);
			mixpanel.getPeople().set("client_name", clientName);
		}
	}

	public static void sendEventsToServer(Context context) {
        if (getInstance(context) != null) {
            // flush sends the queued events now instead of waiting for the library's own batching
            // schedule.
            getInstance(context).flush();
        }
	}

	public static class Event {
		private final String mEventName;
		private final Context mContext;
		/**
		 * Collects the event's properties; every overload stores its value as a string.
		 */
		private JSONObject eventData;

		public Event(Context context, String event) {
			this.mContext = context;
			this.mEventName = event;
			eventData = new JSONObject();
		}

		/**
		 * If the put throws JSONException, the error is reported to Crashlytics and the builder is
		 * still returned, so a chain of addData calls never breaks.
		 */
		public Event addData(String key, String value) {
			try {
				eventData.put(key, value);
			} catch (JSONException e) {
				Crashlytics.logException(e);
			}
			return this;
		}

		/**
		 * Numbers are stored as text, so 42 is sent as "42", not as a number.
		 */
		public Event addData(String key, int value) {
			return addData(key, Integer.toString(value));
		}

		public Event addData(String key, long value) {
			return addData(key, Long.toString(value));
		}

		public Event addData(String key, double value) {
			return addData(key, Double.toString(value));
		}

		public Event addData(String key, boolean value) {
			return addData(key, Boolean.toString(value));
		}

		public Event addData(String key, Object value) {
			// A null value throws NullPointerException here instead of being stored.
			return addData(key, value.toString());
		}

		/**
		 * Does nothing when the context is null. time_stamp is taken when record runs, not when
		 * start was called, and it overwrites any time_stamp added earlier. Calling record twice
		 * tracks the event twice.
		 */
		public void record() {
			if (mContext != null) {
				MixpanelAPI mixpanel = EventManager.getInstance(mContext);
				if (mixpanel != null) {
					addData(TIME_STAMP, System.currentTimeMillis());
					mixpanel.track(mEventName, eventData);
	            }
			}
		}

	}

}
