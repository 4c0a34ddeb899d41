/*
 * Registers the device with GCM and reports the registration id to the app server. register runs
 * as a background task and gets the shared GoogleCloudMessaging instance through initialize. Only
 * when no usable id is stored does it ask GCM for one, post it to the server and store it with the
 * app version code. getRegistrationId treats a stored id as unusable after an app update, which
 * forces a fresh registration. The outcome of the server call is kept as a retry flag in
 * BasePreferences.
 */
package in.lansavik.android.base.pushnotification;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.model.BaseResponse;
import in.lansavik.android.base.network.JsonHttpTask;
import in.lansavik.android.base.network.JsonTaskListener;
import in.lansavik.android.base.util.Util;

import java.io.IOException;

public class PushNotificationManager {
	 
    public static String senderId;
 
    // Obtain instance of GoogleCloudMessaging
    private static GoogleCloudMessaging gcmInstance;
    /**
     * Initialize the pushnotification manager instance
     */
    public static GoogleCloudMessaging initialize(Context context, String senderId) {
    	// The GCM instance is created once and reused, while senderId is overwritten on every
    	// call.
    	if(gcmInstance==null) {
    		gcmInstance = GoogleCloudMessaging.getInstance(context);
    	}
    	PushNotificationManager.senderId = senderId;
        return gcmInstance;
    }
     
    /**
     * Will return empty string if registration id not found
     * or app version changed 
     */
    static String getRegistrationId(Context context) {
        String registrationId = Util.getObjectFromSharedPrefs(context, "registration_id", String.class);
         
        if (registrationId == null || registrationId.isEmpty()) {
            Log.e("PushNotificatioManager", "Registration not found.");
            return "";
        }// Check if app was updated
        // The stored version code is compared with the installed one. A different value makes this
        // return the empty string, and register then fetches a new id.
        Integer registeredVersion =  Util.getObjectFromSharedPrefs(context, "appVersion", Integer.class);
        int currentVersion = Util.getAppVersionCode(context);
        if (registeredVersion != currentVersion) {
            Log.e("PushNotificatioManager", "App version changed.");
            return "";
        }
        return registrationId;
    }
    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and app versionCode in the application's
     * shared preferences.
     */
    public static void register(final Context context, final String senderId) {
        new AsyncTask() {
            GoogleCloudMessaging instance = null;
			String registrationId = null;
            protected String doRegistration(Void[] params) {
                String msg = "";
                try {
                    // The instance field starts null in each task, so every call to register runs
                    // this block once.
                    if (instance == null) {
                        instance = PushNotificationManager.initialize(context, senderId);
                         
                        if (PushNotificationManager.getRegistrationId(context) == null 
                                || PushNotificationManager.getRegistrationId(context).isEmpty()) {
                            registrationId = instance.register(senderId);
                            msg = "Device registered";
                            // Persist the regID - no need to register again.
                            PushNotificationManager.sendRegistrationId(context, registrationId);
                            PushNotificationManager.storeRegistrationId(context, registrationId);
                        }
                    }
                     
                } catch (IOException ex) {
                    // An IOException from GCM registration skips sending and storing, and
                    // onPostExecute logs the message.
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
 
            @Override
            protected void onPostExecute(Object result) {
                logResult((String)result);
            }
            protected void logResult(String result) {
                Log.e("PushNotificatioManager", "onPostExecute : " + result);
            }

			@Override
			protected Object doInBackground(Object[] params) {
				return doRegistration((Void[]) params);
			}
			
        }.execute(new Void[]{null, null, null});
    }
    /**
     * store registration id to shared preferences
     */
    static void storeRegistrationId(Context context, String registrationId) {
        Util.putObjectToSharedPrefs(context, registrationId, "registration_id", String.class);
        // The current version code is saved next to the id so getRegistrationId can detect an app
        // update.
        Util.putObjectToSharedPrefs(context, Util.getAppVersionCode(context), "appVersion", Integer.class);
         
    }
     
    /**
     * Register server
     */
    public static void sendRegistrationId(final Context context, final String registrationId) {
        Log.e("PushNotificatioManager", "Sending registration Id:");
        
        
        // The id goes through the JSON mapper, not raw concatenation, before it is placed inside
        // the object.
        String body = "{\"gcm_registration_id\": " + JsonMapper.getInstance().toJson(registrationId) + "}";
        
        JsonHttpTask<?> task = new JsonHttpTask(BaseResponse.class, new JsonTaskListener<BaseResponse>() {
			
			@Override
			public Activity getActivity() {
				// The given context is cast to Activity whenever the task asks for one.
				return (Activity) context;
			}

			@Override
			public void onSuccess(BaseResponse response) {
			    handleResponse(response);
			}

			private void handleResponse(BaseResponse response) {
                // Error field non-null means retry required
			    Log.e("PushNotificatioManager",  "Registration is successful with error: " + response.getError());
			    // A response with a non-null error sets the retry flag, and a response without one
			    // clears it.
			    BasePreferences.setGcmRetryRequired(context, response.getError() != null);
			}

			@Override
			public void onFailure(String errorMessage) {
                Log.e("PushNotificatioManager",  "Registration is failed with error: " + errorMessage);
                // Any transport failure marks the registration for a retry.
                BasePreferences.setGcmRetryRequired(context, true);
			}

			@Override
			public void onTaskEnd() {

			}
		}, JsonHttpTask.Method.POST, BasePreferences.getBaseUrl(context) + "/registergcm?", body);
        task.execute();
    }
}
