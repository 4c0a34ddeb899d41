/*
 * Restarts continuous location updates each time it is triggered. It builds a client with the
 * stored update interval that delivers fixes to BaseLocationService. scheduleTracking starts this
 * service through Util.startLocationTriggerService when the alarm-based setting is on.
 */
package in.lansavik.android.base.location;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import in.lansavik.android.base.preferences.BasePreferences;

public class LocationTriggerService extends IntentService {

    private final String tag = getClass().getSimpleName();

    public LocationTriggerService() {
        super(LocationTriggerService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e(tag, "LocationTriggerService got called:::");
        VymoContinuousLocationClient locationClient = new VymoContinuousLocationClient(this, BasePreferences.getLocationUpdateInterval(this), BaseLocationService.class);
        locationClient.startLocationUpdates();
    }
}
