/*
 * Reacts to a time-change broadcast by logging the user out with reason "time_changed" when an
 * auth cookie can be restored and Util.isItTimeToDie returns true.
 */
package in.lansavik.android.base.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import in.lansavik.android.base.network.NetworkManager;

public class TimeChangedReceiver extends BroadcastReceiver {
    private static final String TAG = "TimeChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "Time has changed.");
        // The time check runs only after a cookie is restored.
        if(NetworkManager.restoreAuthCookie(context) && Util.isItTimeToDie(context)) {
            Log.e(TAG, "Logging out because time has been changed");
            NetworkManager.getInstance().logout(context,false,true,"time_changed");
        }
    }
}
