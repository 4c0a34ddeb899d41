package in.lansavik.android.base.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import in.lansavik.android.base.location.BaseLocationService;
import in.lansavik.android.base.location.VymoContinuousLocationClient;
import in.lansavik.android.base.network.NetworkManager;

/**
 * Runs after boot, and only when an auth cookie can be restored. It either logs out an expired
 * session or re-arms the inactivity alarm and resumes location tracking.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    private static final String TAG = "VymoBootCompletedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "Boot has completed.");
        if (NetworkManager.restoreAuthCookie(context)) {
            Log.e(TAG, "Boot has completed and starting location service.");
            if (Util.isItTimeToDie(context)) {
                Log.e(TAG, "Logout has been called");
                NetworkManager.getInstance().logout(context, false, true, "session_expired_after_boot");
            } else {
                // AlarmManager alarms are cleared by a reboot, so the next expiry alarm has to be
                // scheduled again here, at the time the session has left.
                Util.startInactiveAlarm(context, System.currentTimeMillis() + Util.getNextExpiryTime(context));
                VymoContinuousLocationClient.refreshTracking(context, BaseLocationService.class);
            }
        }
    }
}
